package com.torlavo.kpopringtones.notificationskpopmobile;

// What to do when a Track Info is available
final class Audio230362$16 implements StreamMetadataTask.TrackCallback {
	/**
	 * Keeps the owner and the item for the download callbacks.
	 */
	final Audio230362 owner;
	final AudioItem item;

	Audio230362$16(Audio230362 audio230362, final AudioItem passedAudioItem) {
		this.owner = audio230362;
		this.item = passedAudioItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo2 trackArt) {
		this.owner.showTrackInfo(this.item, trackArt);
	}

	@Override
	public void onError(String url, final int imagePosition) {		
		// Only positions -1 and -3 update lastBadHtml; every other position is ignored.
		if ((imagePosition == -1) || (imagePosition == -3)) {	
			this.owner.lastBadHtml = url;							
		}
	}
}
