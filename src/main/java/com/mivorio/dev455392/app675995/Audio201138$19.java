package com.mivorio.dev455392.app675995;

import android.widget.Toast;

final class Audio201138$19 implements Runnable {
    final Audio201138 this$0;
    Audio201138$19(Audio201138 audio) {
        this$0 = audio;
    }
    @Override
    public final void run() {
        // Dialog 3 is dismissed, then a long toast reports that track info could not be fetched.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
