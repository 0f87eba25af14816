/*
 * A metadata callback tied to one AudioItem that, once loading finishes, closes the progress
 * dialog, stops the blink and resets the track info views. It then fills the Audio201138 track
 * info fields from the item and from the metadata, or with blanks when none arrived, and shows the
 * track info dialog.
 */
package com.mivorio.dev455392.app675995;

final class Audio201138$17 implements MetadataCallback {
    final Audio201138 audio;
    final AudioItem item;
    Audio201138$17(Audio201138 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(AudioActivity.PROGRESS_DIALOG);
        audio.stopBlink();
        audio.clearTrackInfoViews();
        audio.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty rather than null.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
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
