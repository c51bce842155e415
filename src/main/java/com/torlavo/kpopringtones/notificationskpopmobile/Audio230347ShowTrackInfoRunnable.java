package com.torlavo.kpopringtones.notificationskpopmobile;

// Runnable class used by Audio230347.
final class Audio230347ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		// Here the pending item is cleared before showingTrackInfo is set; only title and
		// description come from the item.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;

		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}


	Audio230347ShowTrackInfoRunnable(Audio230347 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	final Audio230347 activity;

	final AudioItem item;
}
