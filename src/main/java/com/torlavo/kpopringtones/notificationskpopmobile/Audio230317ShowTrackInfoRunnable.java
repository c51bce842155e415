package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230317ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio230317 activity;

	@Override
	public final void run() {
		// This is the fallback when there is no metadata. Only title and description come from the
		// item, and all other fields are blanked before the scroll position is reset.
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio230317ShowTrackInfoRunnable(Audio230317 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
