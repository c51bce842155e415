package com.torlavo.kpopringtones.notificationskpopmobile;

// Anonymous TrackInfoCallback class used by Audio230347.
final class Audio230347TrackInfoCallback implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the lookup cleared before the new fields are filled in.
		this$0.removeDialog(3);

		this$0.trackInfoTask = null;

		this$0.trackTitle = item.title;

		// With a null trackInfo the fields become empty strings, so no earlier values remain.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}

		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;

		this$0.trackInfoScrollY = 0;

		// showingTrackInfo is set only after the scroll offset is reset, and before the pending item
		// is cleared and dialog 2 is shown.
		this$0.showingTrackInfo = true;

		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}


	Audio230347TrackInfoCallback(Audio230347 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}


	final Audio230347 this$0;

	final AudioItem item;
}
