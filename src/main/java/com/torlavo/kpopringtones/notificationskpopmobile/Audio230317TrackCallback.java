/*
 * Passes a metadata task's results for one item back to the activity: track info goes to
 * showTrackInfo, and for error codes -3 and -1 the error summary is stored in lastBadHtml.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230317TrackCallback implements StreamMetadataTask.TrackCallback {
	final AudioItem item;
	final Audio230317 activity;

	@Override
	public final void onError(String errorSummary, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml = errorSummary;
				break;
			default:
				break;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}

	Audio230317TrackCallback(Audio230317 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
