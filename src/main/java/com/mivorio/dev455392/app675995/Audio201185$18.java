/*
 * Closes the progress dialog and shows the track-info dialog for an item with only its title and
 * description, leaving every other field blank.
 */
package com.mivorio.dev455392.app675995;

final class Audio201185$18 implements Runnable {
	final Audio201185 outer;
	final AudioItem item;
	
	Audio201185$18(Audio201185 a, AudioItem i) {
		outer = a;
		item = i;
	}

	@Override
	public final void run() {
        outer.removeDialog(AudioActivity.PROGRESS_DIALOG);
        outer.clearTrackInfoViews();
        outer.stopBlink();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}
}
