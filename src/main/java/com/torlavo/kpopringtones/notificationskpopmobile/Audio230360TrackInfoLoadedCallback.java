package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230360TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio230360 activity;
	final AudioItem audioItem;
	
	Audio230360TrackInfoLoadedCallback(final Audio230360 activity, final AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}

	/**
	 * Callback whenever a TrackInfo object is found for given track metadata.
	 * 
	 * @see TrackInfo
	 * 
	 * @param trackInfo The track info, or null if not found.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		
		activity.pendingTask = null;
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// With no TrackInfo the dialog shows only the item's title and description.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		activity.trackInfoScrollY = 0;

		// info dialog
		activity.showingTrackInfo = true;
		// showingTrackInfo is set before the pending item is cleared and showDialog runs.
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
