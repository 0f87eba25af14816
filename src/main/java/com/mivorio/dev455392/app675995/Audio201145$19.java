/*
 * Runnable that closes the progress dialog and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev455392.app675995;

import android.widget.Toast;

final class Audio201145$19
    implements Runnable
{

    Audio201145$19(Audio201145 audio201145)
    {
        audio = audio201145;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(AudioActivity.PROGRESS_DIALOG);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio201145 audio;
}
