/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and Shoutcast empty. It follows the same steps as the null-metadata path of
 * the metadata callback, but calls stopBlink first.
 */
package com.mivorio.dev455392.app675995;

final class Audio201145$18
    implements Runnable
{

    Audio201145$18(Audio201145 audio201145, AudioItem audioitem)
    {
        audio = audio201145;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(AudioActivity.PROGRESS_DIALOG);
        audio.clearTrackInfoViews();
        audio.stopBlink();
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

    final Audio201145 audio;
    final AudioItem item;
}
