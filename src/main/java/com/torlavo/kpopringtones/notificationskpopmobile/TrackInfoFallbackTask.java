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
		activity.infoTask = null;
		// The pending track is cleared here before the fields are set, unlike in
		// Audio230355TrackInfoLoadedCallback.
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		// The same empty values Audio230355TrackInfoLoadedCallback uses for a null result.
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
