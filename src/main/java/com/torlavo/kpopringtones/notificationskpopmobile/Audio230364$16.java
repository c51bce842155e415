package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230364$16 implements StreamMetadataTask.TrackCallback {
	final                   Audio230364 this$0;
	private final           AudioItem   val$item;

	Audio230364$16(Audio230364 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	/**
	 * Passes the captured item and the result to showTrackInfo.
	 */
	@Override public final void onTrackInfo(TrackInfo2 trackInfo) {

		this$0.showTrackInfo(val$item, trackInfo);
	}

	/**
	 * Only codes -3 and -1 keep the returned html in lastBadHtml. Every other code is ignored.
	 */
	@Override public final void onError(String html, int responseCode) {
		switch (responseCode) {
			case -3:
			case -1:
				this$0.lastBadHtml = html;
				break;
		}
	}
}
