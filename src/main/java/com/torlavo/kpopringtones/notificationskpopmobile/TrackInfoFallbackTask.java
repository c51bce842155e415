package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog for an item with no artist, album or year.
 */
final class TrackInfoFallbackTask implements Runnable {

	TrackInfoFallbackTask(Audio230355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	private final Audio230355 activity;
	private final AudioItem item;

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio230355.resetTrackInfoState(activity);
		// Prepared here before the fields are set, unlike in TrackInfoLoadedCallback.
		Audio230355.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		// The same empty values TrackInfoLoadedCallback uses for a null result.
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio230355.updateTrackInfoDisplay(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
