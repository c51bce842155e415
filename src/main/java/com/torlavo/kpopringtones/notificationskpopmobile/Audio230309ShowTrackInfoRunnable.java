/*
 * Fills Audio230309's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, clears infoTask and pendingTrack, then removes dialog 3 and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230309ShowTrackInfoRunnable implements Runnable {
	final Audio230309 audio;
	final AudioItem item;
	Audio230309ShowTrackInfoRunnable(Audio230309 audio, AudioItem item) {
		this.audio = audio; 
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
