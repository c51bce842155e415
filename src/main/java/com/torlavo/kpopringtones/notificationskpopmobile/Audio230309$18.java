package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230309$18 implements Runnable {
	final Audio230309 audio;
	final AudioItem item;
	Audio230309$18(Audio230309 audio, AudioItem item) {
		this.audio = audio; 
		this.item = item;
	}
	@Override
	public final void run() {
		// Same dialog flow as the track info listener, but with no info available, so artist,
		// album and year are always blank.
		audio.removeDialog(3);
		audio.showTrackType();
		audio.prepareITunesDialog();
		audio.trackInfoTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.setNumberListeners();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
