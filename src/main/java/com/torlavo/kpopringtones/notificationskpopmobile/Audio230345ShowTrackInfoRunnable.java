package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230345ShowTrackInfoRunnable implements Runnable {
	final Audio230345 activity;
	final AudioItem item;

	Audio230345ShowTrackInfoRunnable (final Audio230345 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run () {
		// Shows the item's own title and description with every fetched field blank.
		// The pending item is cleared before the fields are set here.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;

		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
