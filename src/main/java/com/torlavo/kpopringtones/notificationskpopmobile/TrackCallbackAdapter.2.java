package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Forwards track fetch results to the activity.
 */
final class TrackCallbackAdapter implements TrackFetcher.TrackCallback {

	/**
	 * Keeps the item the fetch was started for, so results are shown against that item.
	 */
	TrackCallbackAdapter(Audio230355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	private final Audio230355 activity;
	private final AudioItem item;

	/**
	 * See {@link com.torlavo.kpopringtones.notificationskpopmobile.TrackFetcher.TrackCallback}
	 */
	@Override
	public final void onTrackFetched(TrackMetadata trackInfo) {
		Audio230355.showTrackInfo(activity, item, trackInfo);
	}

	/**
	 * See {@link com.torlavo.kpopringtones.notificationskpopmobile.TrackFetcher.TrackCallback}
	 */
	@Override
	public final void onFetchFailed(String html, int code) {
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
