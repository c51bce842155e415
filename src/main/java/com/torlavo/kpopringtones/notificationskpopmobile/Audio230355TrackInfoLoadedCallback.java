package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog for an audio item once its details arrive.
 */
final class Audio230355TrackInfoLoadedCallback implements TrackInfoCallback {

	Audio230355TrackInfoLoadedCallback(Audio230355 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	private final Audio230355 activity;

	private final AudioItem item;

	/**
	 * See {@link com.torlavo.kpopringtones.notificationskpopmobile.TrackInfoCallback}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first, so it does not stay up behind dialog 2.
		activity.removeDialog(3);

		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings, not null, when no track info arrives, so no value from an earlier
			// item is left in these fields.
			activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;

		// Set before the pending track is cleared and the dialog shown.
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		activity.showDialog(2);
	}

}
