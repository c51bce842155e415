package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Forwards track fetch results to the activity.
 */
final class Audio230355TrackCallbackAdapter implements StreamMetadataTask.TrackCallback {

	/**
	 * Keeps the item the fetch was started for, so results are shown against that item.
	 */
	Audio230355TrackCallbackAdapter(Audio230355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	private final Audio230355 activity;
	private final AudioItem item;

	/**
	 * See {@link com.torlavo.kpopringtones.notificationskpopmobile.StreamMetadataTask.TrackCallback}
	 */
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	/**
	 * See {@link com.torlavo.kpopringtones.notificationskpopmobile.StreamMetadataTask.TrackCallback}
	 */
	@Override
	public final void onError(String html, int code) {
		// only these two codes keep the returned text
		switch (code) {
			case -3:
			case -1:
				activity.lastBadHtml = html;
				break;

			// Other codes leave lastBadHtml unchanged, so it may still hold text from an earlier
			// failure.
			default:
				break;
		}
	}
}
