package com.mivorio.dev455392.app675995;

/**
 * Fallback that shows only the item's title and description, with every other track field blank.
 */
final class Audio201138$18 implements Runnable {
    final Audio201138 this$0;
    final com.mivorio.dev455392.app675995.AudioItem val$item;
    Audio201138$18(Audio201138 audio, com.mivorio.dev455392.app675995.AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio201138.stopTitleBlink(this$0);
        // Here the display is cleared before the fields are refilled.
        Audio201138.clearTrackInfoDisplay(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio201138.updateTrackInfoFields(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
