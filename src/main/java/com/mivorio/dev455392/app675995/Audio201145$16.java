package com.mivorio.dev455392.app675995;

/**
 * Passes metadata results for one item back to the activity.
 */
final class Audio201145$16
    implements com.mivorio.dev455392.app675995.ShoutcastInfoTask.ResultListener
{

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        audio.onMetadataLoaded(item, info);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only response codes -3 and -1 keep the HTML; other errors are dropped.
        if (responseCode == -3 || responseCode == -1)
            audio.lastBadHtml = html;
    }

    Audio201145$16(Audio201145 audio201145, AudioItem audioitem)
    {
        super();
        audio = audio201145;
        item = audioitem;
    }

    final Audio201145 audio;
    final AudioItem item;
}
