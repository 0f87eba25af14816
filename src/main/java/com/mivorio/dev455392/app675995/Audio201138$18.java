/*
 * A Runnable tied to one AudioItem that shows the track info dialog with only the item's title and
 * description. It blanks artist, album, year and shoutcast, the same steps the metadata callback
 * takes when metadata is null.
 */
package com.mivorio.dev455392.app675995;

final class Audio201138$18 implements Runnable {
    final Audio201138 audio;
    final AudioItem item;
    Audio201138$18(Audio201138 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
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
