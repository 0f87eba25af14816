package com.mivorio.dev455392.app675995;

/**
 * Bound to one item, a result is forwarded to showTrackInfo for that item.
 */
final class Audio201138$16 implements com.mivorio.dev455392.app675995.ShoutcastInfoTask.ResultListener {
    final Audio201138 this$0;
    final com.mivorio.dev455392.app675995.AudioItem val$item;
    Audio201138$16(Audio201138 audio, com.mivorio.dev455392.app675995.AudioItem audioItem) {
        this$0 = audio;
        val$item = audioItem;
    }

    @Override
    public final void onResult(com.mivorio.dev455392.app675995.ShoutcastInfo si) {
        Audio201138.showTrackInfo(this$0, val$item, si);
    }

    @Override
    public final void onError(String str, int errorCode) {
        // Only error codes -3 and -1 keep the returned text. Other errors are ignored here.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = str;
        }
    }
}
