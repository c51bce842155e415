package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230366TrackCallback implements StreamMetadataTask.TrackCallback {
	final Audio230366 audio;
	final AudioItem item;

	Audio230366TrackCallback(
		Audio230366 audio,
		AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String html, int code) {
		// Only these two codes store the html; any other code leaves lastBadUrl as it was.
		if (code == -1 || code == -3) {
			audio.lastBadUrl = html;
		}
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
}
