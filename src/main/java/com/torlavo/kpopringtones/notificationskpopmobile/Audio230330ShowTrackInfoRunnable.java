package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230330ShowTrackInfoRunnable implements Runnable {
	final Audio230330 audio;
	final AudioItem item;
	Audio230330ShowTrackInfoRunnable(Audio230330 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		// Used when no track info is available: only title and description are filled, and every
		// other field is cleared to empty.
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
