/*
 * Callback that stores the fetched track info on the activity, then replaces dialog 3 with dialog
 * 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class TrackInfoCallbackHandler implements TrackInfoCallback {

	final Audio230300 activity;
	final AudioItem item;

	TrackInfoCallbackHandler (Audio230300 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the info dialog. Artist, album and year are blanked, and only
		// the item's title and description are shown.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		activity.showDialog(2);
	}
}
