/*
 * A Runnable that closes the progress dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev455392.app675995;

import android.widget.Toast;

final class Audio201138$19 implements Runnable {
    final Audio201138 audio;
    Audio201138$19(Audio201138 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        audio.removeDialog(AudioActivity.PROGRESS_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
