package com.torlavo.kpopringtones.notificationskpopmobile;

// What to do when a Track Info is available
final class Audio230362TrackCallback implements StreamMetadataTask.TrackCallback {
	/**
	 * Keeps the owner and the item for the download callbacks.
	 */
	final Audio230362 owner;
	final AudioItem item;

	Audio230362TrackCallback(Audio230362 audio230362, final AudioItem passedAudioItem) {
		this.owner = audio230362;
		this.item = passedAudioItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo2 trackInfo) {
		this.owner.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public void onError(String url, final int code) {		
		// Only codes -1 and -3 update lastBadHtml; every other code is ignored.
		if ((code == -1) || (code == -3)) {	
			this.owner.lastBadHtml = url;							
		}
	}
}
