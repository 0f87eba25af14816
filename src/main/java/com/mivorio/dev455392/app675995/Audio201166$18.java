package com.mivorio.dev455392.app675995;

final class Audio201166$18 implements Runnable {
	final AudioItem val$item;

	final Audio201166 this$0;

	Audio201166$18(Audio201166 audio201166, AudioItem audioitem) {
		this$0 = audio201166;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		// Shows only the item's title and description. Every other field is blanked so nothing
		// from an earlier track stays on screen.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.refreshTrackInfo();
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = val$item.description;
		this$0.applyTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
