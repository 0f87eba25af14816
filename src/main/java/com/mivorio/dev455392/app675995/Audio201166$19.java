package com.mivorio.dev455392.app675995;

import android.widget.Toast;

final class Audio201166$19 implements Runnable {
	final Audio201166 this$0;

	Audio201166$19(Audio201166 audio201166) {
		this$0 = audio201166;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Closes dialog 3 first, then shows a long toast (1 is Toast.LENGTH_LONG).
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
