package com.mivorio.dev455392.app675995;

final class Audio201145$18
    implements Runnable
{

    Audio201145$18(Audio201145 audio201145, AudioItem audioitem)
    {
        super();
        audio = audio201145;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.prepareTrackInfo();
        audio.resetTrackInfoBlink();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio201145 audio;
    final AudioItem item;
}
