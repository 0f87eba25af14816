package com.mivorio.dev455392.app675995;

final class Audio201166$17 implements MetadataCallback {
	final AudioItem item;

	final Audio201166 audio;

	Audio201166$17(Audio201166 audio201166, AudioItem audioitem) {
		audio = audio201166;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		// When metadata is null, artist, album and year are blanked so no values from the previous
		// track remain. All fields are set before fillTrackInfoViews and showDialog.
		audio.removeDialog(AudioActivity.PROGRESS_DIALOG);
		audio.stopBlink();
		audio.clearTrackInfoViews();
		audio.trackInfoTitle = item.title;
		if (trackmetadata != null) {
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}
}
