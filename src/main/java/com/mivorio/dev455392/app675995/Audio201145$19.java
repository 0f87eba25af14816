package com.mivorio.dev455392.app675995;

import android.widget.Toast;

final class Audio201145$19
    implements Runnable
{

    Audio201145$19(Audio201145 audio201145)
    {
        super();
        audio = audio201145;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio201145 audio;
}
