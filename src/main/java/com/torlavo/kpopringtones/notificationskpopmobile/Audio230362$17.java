package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills the owner's track fields from the loaded info, with empty strings when it is null.
 */
final class Audio230362$17 implements TrackInfoCallback {
	final Audio230362 owner;
	final AudioItem item;

	Audio230362$17(Audio230362 audio230362, final AudioItem passedAudioItem) {
		this.owner = audio230362;
		this.item = passedAudioItem;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo passedTrackInfo) {			
		this.owner.removeDialog(3);

		Audio230362.accessHideProgress(this.owner);

		this.owner.trackTitle = item.title;

		if (passedTrackInfo != null) {
			this.owner.trackArtist = passedTrackInfo.artist;
			this.owner.trackAlbum = passedTrackInfo.album;
			this.owner.trackGenre = passedTrackInfo.genre;
		}
		else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}

		// Cleared even when track info was loaded.
		this.owner.trackComment = "";

		this.owner.trackFileName = item.fileName;									

		Audio230362.accessUpdateTrackViews(this.owner);

		// Set after the views are updated and before the display refresh and showDialog.
		this.owner.trackInfoReady = true;

		Audio230362.accessUpdateTrackDisplay(this.owner);

		this.owner.showDialog(2);								
	}
}
