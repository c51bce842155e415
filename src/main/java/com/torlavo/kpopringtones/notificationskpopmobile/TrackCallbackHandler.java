package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Passes fetch results for one item back to the activity.
 */
final class TrackCallbackHandler implements StreamMetadataTask.TrackCallback {

	final Audio230300 activity;
	final AudioItem item;

	TrackCallbackHandler (Audio230300 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 track) {
		activity.showTrackInfo(item, track);
    }

	/**
	 * Any other error code is ignored and leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError (final String url, final int errorCode) {
    	// Only these error codes remember the failing URL
    	switch (errorCode) {
	    	case -3:
	    	case -1:
	    		activity.lastBadHtml = url;
    	}
    }
}
