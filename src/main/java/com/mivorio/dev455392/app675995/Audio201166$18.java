/*
 * Shows the track info dialog for one AudioItem using only its title and description. It blanks
 * artist, album, year and Shoutcast text, dismisses the progress dialog and stops blinking, then
 * fills the views before showDialog.
 */
package com.mivorio.dev455392.app675995;

final class Audio201166$18 implements Runnable {
	final AudioItem item;

	final Audio201166 audio;

	Audio201166$18(Audio201166 audio201166, AudioItem audioitem) {
		audio = audio201166;
		item = audioitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(AudioActivity.PROGRESS_DIALOG);
		audio.stopBlink();
		audio.clearTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}
}
