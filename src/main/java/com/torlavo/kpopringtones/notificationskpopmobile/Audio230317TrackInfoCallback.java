/*
 * When info arrives, fills the activity's track-info fields for one item, removes dialog 3, clears
 * the task and pending track, and shows dialog 2. Artist, album and year come from info, or are
 * blanked when info is null.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230317TrackInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio230317 activity;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;

		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The scroll position is reset once the fields are set.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		activity.showDialog(2);
	}

	Audio230317TrackInfoCallback(Audio230317 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
