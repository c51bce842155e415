package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230317$18 implements Runnable {
	final AudioItem item;
	final Audio230317 activity;

	@Override
	public final void run() {
		// This is the fallback when there is no metadata. Only title and description come from the
		// item, and all other fields are blanked before the views are refreshed.
		activity.removeDialog(3);
		Audio230317.resetTrackInfo(activity);
		Audio230317.clearPendingState(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio230317.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	Audio230317$18(Audio230317 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
