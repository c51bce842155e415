package com.torlavo.kpopringtones.notificationskpopmobile;

// TrackInfoCallback class used by Audio230347.
final class Audio230347TrackInfoCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the lookup cleared before the new fields are filled in.
		activity.removeDialog(3);

		activity.trackInfoTask = null;

		activity.trackTitle = item.title;

		// With a null trackInfo the fields become empty strings, so no earlier values remain.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		activity.trackInfoScrollY = 0;

		// showingTrackInfo is set only after the scroll offset is reset, and before the pending item
		// is cleared and dialog 2 is shown.
		activity.showingTrackInfo = true;

		activity.trackInfoItem = null;
		activity.showDialog(2);
	}


	Audio230347TrackInfoCallback(Audio230347 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	final Audio230347 activity;

	final AudioItem item;
}
