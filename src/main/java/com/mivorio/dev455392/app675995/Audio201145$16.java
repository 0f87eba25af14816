/*
 * Result listener for a Shoutcast info lookup on one item. A successful lookup shows the stream
 * info for that item on the Audio201145 screen, and a failed one may keep the returned HTML as
 * lastBadHtml.
 */
package com.mivorio.dev455392.app675995;

final class Audio201145$16
    implements ShoutcastInfoTask.ResultListener
{

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        audio.showStreamInfo(item, info);
    }

    @Override
    public final void onError(String html, int responseCode)
    {
        // Only these response codes keep the HTML; other errors are dropped.
        if (responseCode == ShoutcastInfoTask.ERROR_HTTP_STATUS || responseCode == ShoutcastInfoTask.ERROR_NO_STATUS_LINE)
            audio.lastBadHtml = html;
    }

    Audio201145$16(Audio201145 audio201145, AudioItem audioitem)
    {
        audio = audio201145;
        item = audioitem;
    }

    final Audio201145 audio;
    final AudioItem item;
}
