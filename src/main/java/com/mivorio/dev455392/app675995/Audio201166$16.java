package com.mivorio.dev455392.app675995;

final class Audio201166$16 implements ShoutcastInfoTask.ResultListener {
	final AudioItem val$item;

	final Audio201166 this$0;

	Audio201166$16(Audio201166 audio201166, AudioItem audioitem) {
		this$0 = audio201166;
		val$item = audioitem;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -1 and -3 record the URL as lastBadUrl. All other codes are ignored.
		switch (errorCode) {
			default:
				break;

			case -3:
				// fall through

			case -1:
				this$0.lastBadUrl = url;
		}
	}
}
