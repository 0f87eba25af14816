package com.mivorio.dev455392.app675995;

final class Audio201166$16 implements ShoutcastInfoTask.ResultListener {
	final AudioItem item;

	final Audio201166 audio;

	Audio201166$16(Audio201166 audio201166, AudioItem audioitem) {
		audio = audio201166;
		item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		audio.showStreamInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these codes record the text as lastBadHtml. All other codes are ignored.
		switch (errorCode) {
			default:
				break;

			case ShoutcastInfoTask.ERROR_HTTP_STATUS:
				// fall through

			case ShoutcastInfoTask.ERROR_NO_STATUS_LINE:
				audio.lastBadHtml = html;
		}
	}
}
