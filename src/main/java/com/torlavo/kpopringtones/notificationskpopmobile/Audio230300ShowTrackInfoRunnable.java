/*
 * Runnable that fills the activity's track-info fields from the item alone, clears its pending
 * task and track, then swaps dialog 3 for dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230300ShowTrackInfoRunnable implements Runnable {

	final Audio230300 activity;
	final AudioItem item;

	Audio230300ShowTrackInfoRunnable(Audio230300 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		// No metadata is fetched on this path, so these fields are blanked instead of keeping a
		// previous track's values.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
