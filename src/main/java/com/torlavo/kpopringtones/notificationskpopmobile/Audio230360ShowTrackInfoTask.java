/*
 * Runnable that fills the activity's track-info fields from the AudioItem's title and description
 * alone, sets artist, album, year and shoutcast to empty strings, then removes dialog 3 and shows
 * dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230360ShowTrackInfoTask implements Runnable {
	
	final Audio230360 activity;
	final AudioItem audioItem;
	
	Audio230360ShowTrackInfoTask(final Audio230360 activity, final AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Both pending references are cleared before any field is set, so nothing is left marked
		// pending when dialog 2 opens.
		activity.pendingTask = null;
		// Here the pending item is cleared before showingTrackInfo is set.
		activity.pendingItem = null;
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoYear = "";
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.trackInfoScrollY = 0;

		// info dialog
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	};
}
