/*
 * Passes the results of a stream metadata lookup for one item to Audio230330: track info opens the
 * info dialog, and error types -1 and -3 keep their message in lastBadHtml.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230330TrackCallback implements StreamMetadataTask.TrackCallback {
	final Audio230330 audio;
	final AudioItem item;
	Audio230330TrackCallback(Audio230330 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfoDialog(item, trackInfo);
	}
	
	@Override
	public final void onError(String errorMessage, int errorType) {
		switch (errorType) {
		case -1:
		case -3:
			audio.lastBadHtml = errorMessage;
			break;
		default:
			break;
		}
	}
}
