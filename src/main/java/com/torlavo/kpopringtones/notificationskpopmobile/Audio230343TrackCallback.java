/*
 * Passes stream metadata results to the owner: track info goes to showTrackInfo with the stored
 * item; error types -3 and -1 alone store the content type in lastBadHtml.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230343TrackCallback implements
		StreamMetadataTask.TrackCallback {

	final AudioItem item;
	final Audio230343 owner;

	Audio230343TrackCallback(Audio230343 a, AudioItem i) {
		owner = a;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String contentType, int errorType) {
		if ((errorType == -3) 
				|| (errorType == -1)) {
			owner.lastBadHtml = contentType;
		}
	}
}
