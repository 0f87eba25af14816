package com.mivorio.dev455392.app675995;

final class Audio201138$17 implements com.mivorio.dev455392.app675995.MetadataCallback {
    final Audio201138 this$0;
    final com.mivorio.dev455392.app675995.AudioItem val$item;
    Audio201138$17(Audio201138 audio, com.mivorio.dev455392.app675995.AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }
    @Override
    public final void onMetadataLoaded(com.mivorio.dev455392.app675995.TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown at the end.
        this$0.removeDialog(3);
        Audio201138.stopTitleBlink(this$0);
        Audio201138.clearTrackInfoDisplay(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Null metadata gives empty strings, so these fields are never null here.
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // No Shoutcast details apply on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio201138.updateTrackInfoFields(this$0);
        // The flag is set before dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
