package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Replaces dialog 3 with dialog 2 filled from trackInfo.
 */
final class Audio230343$17 implements TrackInfoCallback {
	
	final AudioItem item;
	final Audio230343 owner;

	Audio230343$17(Audio230343 a, AudioItem i) {
		owner = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		// A null trackInfo still shows the dialog, with blank artist, album and year.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		// This is set only after the views are updated, just before the dialogs are shown.
		owner.trackInfoReady = true;
		owner.showTrackInfoDialog();
		owner.showDialog(2);
	}

}
