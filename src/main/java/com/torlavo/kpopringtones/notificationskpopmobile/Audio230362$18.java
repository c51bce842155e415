package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the item with only its title and file name; artist, album, genre and comment are cleared.
 */
final class Audio230362$18 implements Runnable {
	final Audio230362 owner;
	final AudioItem item;

	Audio230362$18(Audio230362 audio230362, final AudioItem passedAudioItem) {
		this.owner = audio230362;
		this.item = passedAudioItem;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);

		Audio230362.accessHideProgress(this.owner);

		// Unlike the loaded-info callback, the display is refreshed here before the fields are
		// set.
		Audio230362.accessUpdateTrackDisplay(this.owner);

		this.owner.trackTitle = item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackFileName = item.fileName;										

		Audio230362.accessUpdateTrackViews(this.owner);

		this.owner.trackInfoReady = true;

		this.owner.showDialog(2);
	}
}
