/*
 * Acts as the TrackInfoCallback for one item: when the result arrives it drops the pending dialog
 * and task, takes title and description from item and artist, album and year from trackInfo, then
 * shows the dialog.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230366TrackInfoCallback implements TrackInfoCallback {
	final Audio230366 audio;
	final AudioItem item;

	Audio230366TrackInfoCallback(
		Audio230366 audio,
		AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the pending dialog
		audio.removeDialog(3);
		audio.currentTask = null;

		// Set the new data
		audio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog; the three fields become empty strings rather
		// than keeping the previous track's values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;

		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;

		// Show the dialog
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
