/*
 * Ends a track-info request that produced no data: it takes down the progress dialog so it does
 * not stay on screen, then shows the unable_to_get_track_info message.
 */
package com.mivorio.dev455392.app675995;

import android.widget.Toast;

final class Audio201166$19 implements Runnable {
	final Audio201166 audio;

	Audio201166$19(Audio201166 audio201166) {
		audio = audio201166;
	}

	@Override
	public final void run() {
		audio.removeDialog(AudioActivity.PROGRESS_DIALOG);
		// Closes dialog 3 first, then shows a long toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
