/*
 * Handles a finished track-info lookup for one item: it dismisses dialog 3, clears the owner's
 * task, fills its track-info fields from the item and the result, then shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230343TrackInfoCallback implements TrackInfoCallback {
	
	final AudioItem item;
	final Audio230343 owner;

	Audio230343TrackInfoCallback(Audio230343 a, AudioItem i) {
		owner = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// This is set only after the scroll offset is reset, just before the dialog is shown.
		owner.showingTrackInfo = true;
		owner.gettingTrackInfo = null;
		owner.showDialog(2);
	}

}
