package com.mivorio.dev455392.app675995;

final class Audio201166$17 implements MetadataCallback {
	final AudioItem val$item;

	final Audio201166 this$0;

	Audio201166$17(Audio201166 audio201166, AudioItem audioitem) {
		this$0 = audio201166;
		val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		// When metadata is null, artist, album and year are blanked so no values from the previous
		// track remain. All fields are set before applyTrackInfo and showDialog.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.refreshTrackInfo();
		this$0.trackTitle = val$item.title;
		if (trackmetadata != null) {
			this$0.trackArtist = trackmetadata.artist;
			this$0.trackAlbum = trackmetadata.album;
			this$0.trackYear = trackmetadata.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
