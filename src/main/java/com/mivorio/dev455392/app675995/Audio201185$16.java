/*
 * Receives the result of a ShoutcastInfoTask for one audio item: a result goes to the outer
 * screen's showStreamInfo, and for two error types the returned HTML is kept in its lastBadHtml
 * field.
 */
package com.mivorio.dev455392.app675995;

final class Audio201185$16 implements ShoutcastInfoTask.ResultListener {
	final Audio201185 outer;
	final AudioItem item;
	
	Audio201185$16(Audio201185 a, AudioItem i) {
		this.outer = a;
		this.item = i;
	}

	@Override
	public final void onResult(ShoutcastInfo track) {
        outer.showStreamInfo(this.item, track);
	}

	@Override
	public final void onError(String html, int errorType) {
        // only these error codes remember the text
        switch (errorType) {
        case ShoutcastInfoTask.ERROR_HTTP_STATUS:
        case ShoutcastInfoTask.ERROR_NO_STATUS_LINE:
        	outer.lastBadHtml = html;
        	break;
        default:
        	break;
        }
	}
}
