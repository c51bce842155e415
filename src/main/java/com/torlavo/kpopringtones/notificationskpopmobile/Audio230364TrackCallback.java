/*
 * Forwards stream-metadata results to an Audio230364 activity for one captured audio item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230364TrackCallback implements StreamMetadataTask.TrackCallback {
	final                   Audio230364 activity;
	private final           AudioItem   item;

	Audio230364TrackCallback(Audio230364 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	/**
	 * Passes the captured item and the result to showTrackInfo.
	 */
	@Override public final void onTrackInfo(TrackInfo2 trackInfo) {

		activity.showTrackInfo(item, trackInfo);
	}

	/**
	 * Only codes -3 and -1 store the html on the activity; other errors are ignored.
	 */
	@Override public final void onError(String html, int responseCode) {
		switch (responseCode) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;
		}
	}
}
