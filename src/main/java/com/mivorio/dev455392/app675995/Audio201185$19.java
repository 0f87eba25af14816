/*
 * Closes the progress dialog and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev455392.app675995;

import android.widget.Toast;

final class Audio201185$19 implements Runnable {
	final Audio201185 outer;
	
	Audio201185$19(Audio201185 a) {
		outer = a;
	}

	@Override
	public final void run() {
        outer.removeDialog(AudioActivity.PROGRESS_DIALOG);
        Toast toast = Toast.makeText(outer,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}
