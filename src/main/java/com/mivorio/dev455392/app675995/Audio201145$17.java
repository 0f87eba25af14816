/*
 * Metadata callback that closes the progress dialog and opens the track-info dialog for one item.
 * It fills the title and description from the item and the artist, album and year from the loaded
 * metadata.
 */
package com.mivorio.dev455392.app675995;

final class Audio201145$17
    implements MetadataCallback
{

    Audio201145$17(Audio201145 audio201145, AudioItem audioitem)
    {
        audio = audio201145;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        audio.removeDialog(AudioActivity.PROGRESS_DIALOG);
        audio.clearTrackInfoViews();
        audio.trackInfoTitle = item.title;
        // When the metadata is null, artist, album and year are set to empty strings, so values
        // from an earlier track are not shown.
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared in both cases, because this path fills track info only
        // from file metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are assigned first, then the views are filled and the dialog is shown.
        audio.fillTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.stopBlink();
        audio.showDialog(AudioActivity.TRACK_INFO_DIALOG);
    }

    final Audio201145 audio;
    final AudioItem item;
}
