/*
 * Fills the outer screen's track-info fields once metadata for an item arrives, closing the
 * progress dialog first and opening the track-info dialog last.
 */
package com.mivorio.dev455392.app675995;

final class Audio201185$17 implements MetadataCallback {
	final Audio201185 outer;
	final AudioItem item;
	
	Audio201185$17(Audio201185 a, AudioItem i) {
		outer = a;
		item = i;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(AudioActivity.PROGRESS_DIALOG);
        outer.clearTrackInfoViews();
        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.stopBlink();
        outer.showDialog(AudioActivity.TRACK_INFO_DIALOG);
	}
}
