/*
 * Passes found track info to the activity's showTrackInfo together with the AudioItem it was built
 * with; on error it may keep the error string.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class TrackDetailsCallback implements StreamMetadataTask.TrackCallback {

	final Audio230360 activity;
	final AudioItem audioItem;
	
	TrackDetailsCallback(final Audio230360 activity, final AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {
		activity.showTrackInfo(audioItem, trackInfo);
	}

	@Override
	public final void onError(final String s, final int i) {
		// only error codes -1 and -3 keep the response
		switch(i) {
		case -1:
		case -3:
			// This overwrites any earlier value, so lastBadHtml holds the latest string from a -1
			// or -3 error.
			activity.lastBadHtml = s;
		default:
			break;
		}
	}

}
