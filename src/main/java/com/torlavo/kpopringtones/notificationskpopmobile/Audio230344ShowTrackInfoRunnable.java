package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track information.
 */
final class Audio230344ShowTrackInfoRunnable implements Runnable {

	final Audio230344 owner;
	final AudioItem item;

	/**
	 * Constructor
	 * 
	 * @param ctx Current Context
	 * @param item The AudioItem being viewed/downloaded
	 */
	Audio230344ShowTrackInfoRunnable(Audio230344 ctx, AudioItem item) {
		this.owner = ctx;
		this.item = item;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Dialog 3 is removed before dialog 2 is shown below.
		this.owner.removeDialog(3);
		// Populate the track info dialog with only the item's own title and description
		this.owner.pendingTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// These are explicitly emptied so dialog 2 never shows values from a previously displayed
		// track.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;

		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
