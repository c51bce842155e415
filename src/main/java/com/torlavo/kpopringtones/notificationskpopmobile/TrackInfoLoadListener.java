package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Callback listener for processing track information.
 */
final class TrackInfoLoadListener implements StreamMetadataTask.TrackCallback {

	/**
	 * Holds the activity strongly for as long as this listener is referenced.
	 */
	final Audio230344 owner;
	final AudioItem item;

	/**
	 * Constructor
	 * 
	 * @param ctx The owning activity
	 * @param audioItem The AudioItem being viewed/downloaded
	 */
	TrackInfoLoadListener(Audio230344 ctx, AudioItem audioItem) {
		this.owner = ctx;
		this.item = audioItem;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torlavo.kpopringtones.notificationskpopmobile.StreamMetadataTask.TrackCallback#onTrackInfo(com.torlavo.kpopringtones.notificationskpopmobile.TrackInfo2)
	 */
	@Override
	public final void onTrackInfo(TrackInfo2 trackDetails) {
		this.owner.showTrackInfo(this.item, trackDetails);
	}

	/*
	 * (non-Javadoc)
	 * @see com.torlavo.kpopringtones.notificationskpopmobile.StreamMetadataTask.TrackCallback#onError(java.lang.String, int)

	 */
	@Override
	public final void onError(String html, int errorCode) {
		// Only result codes -3 and -1 store the HTML. Any other code, and any earlier stored HTML,
		// is left unchanged.
		switch (errorCode) {
			case -3:
			case -1:
				// Remember the HTML returned with these result codes.
				this.owner.lastBadHtml = html;
				break;
		}
	}
}
