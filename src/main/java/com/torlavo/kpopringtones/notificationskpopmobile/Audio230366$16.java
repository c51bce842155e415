package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230366$16 implements RemoteInfoTask.TrackCallback {
	final Audio230366 audio;
	final AudioItem item;

	Audio230366$16(
		Audio230366 audio,
		AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResponse(String html, int code) {
		// Only these two codes store the html; any other code leaves lastHtml as it was.
		if (code == -1 || code == -3) {
			audio.lastHtml = html;
		}
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
}
