package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230317$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audio230317 activity;

	@Override
	public final void onResult(TrackInfo info) {
		// Dialog 3 is dismissed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio230317.resetTrackInfo(activity);
		activity.trackTitle = item.title;

		// With no result, artist, album and year are blanked so values from a previous track are
		// not shown.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// The fields must be set before this refresh, or the views show stale values.
		Audio230317.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio230317.clearPendingState(activity);
		activity.showDialog(2);
	}

	Audio230317$17(Audio230317 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
