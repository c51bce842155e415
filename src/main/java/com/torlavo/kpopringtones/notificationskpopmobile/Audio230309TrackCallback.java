/*
 * Forwards StreamMetadataTask results to Audio230309. Track info goes to showTrackInfo with the
 * requesting item, and an error with status code -3 or -1 stores its response in lastBadHtml; any
 * other code is dropped.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230309TrackCallback implements StreamMetadataTask.TrackCallback {
	final Audio230309 audio;
	final AudioItem item;
	Audio230309TrackCallback(Audio230309 audio, AudioItem item) {
		this.audio = audio; 
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(final String response, int statusCode) {
		if (statusCode == -3) {
			audio.lastBadHtml = response;
		} else if (statusCode == -1) {
			audio.lastBadHtml = response;
		}
	}
}
