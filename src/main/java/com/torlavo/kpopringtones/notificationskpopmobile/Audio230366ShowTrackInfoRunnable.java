/*
 * Fills the track-info fields of audio from the given item alone, blanking artist, album, year and
 * shoutcast, then clears the pending task and item and shows the dialog, for a caller that has no
 * separate track details.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230366ShowTrackInfoRunnable implements Runnable {
	final Audio230366 audio;
	final AudioItem item;

	Audio230366ShowTrackInfoRunnable(
		Audio230366 audio,
		AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the pending dialog
		audio.removeDialog(3);
		audio.currentTask = null;

		// Set the new data
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;

		// Show the dialog
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
