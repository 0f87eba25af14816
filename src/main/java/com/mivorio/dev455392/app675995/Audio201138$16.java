package com.mivorio.dev455392.app675995;

/**
 * Bound to one item, a result is forwarded to showStreamInfo for that item.
 */
final class Audio201138$16 implements ShoutcastInfoTask.ResultListener {
    final Audio201138 audio;
    final AudioItem item;
    Audio201138$16(Audio201138 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo si) {
        audio.showStreamInfo(item, si);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these error codes keep the returned text. Other errors are ignored here.
        if (errorCode == ShoutcastInfoTask.ERROR_HTTP_STATUS || errorCode == ShoutcastInfoTask.ERROR_NO_STATUS_LINE) {
            audio.lastBadHtml = html;
        }
    }
}
