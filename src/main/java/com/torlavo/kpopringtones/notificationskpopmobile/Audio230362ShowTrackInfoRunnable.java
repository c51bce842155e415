package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the item with only its title and description; artist, album, year and shoutcast text are
 * cleared.
 */
final class Audio230362ShowTrackInfoRunnable implements Runnable {
	final Audio230362 owner;
	final AudioItem item;

	Audio230362ShowTrackInfoRunnable(Audio230362 audio230362, final AudioItem passedAudioItem) {
		this.owner = audio230362;
		this.item = passedAudioItem;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);

		this.owner.pendingTask = null;

		// Unlike the loaded-info callback, the pending item is dropped here before the fields are
		// set.
		this.owner.pendingItem = null;

		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;										

		this.owner.trackInfoScrollY = 0;

		this.owner.trackInfoShowing = true;

		this.owner.showDialog(2);
	}
}
