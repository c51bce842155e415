package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230309$17 implements TrackInfoListener {

	final Audio230309 audio;
	final AudioItem item;
	Audio230309$17(Audio230309 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. All fields are set first because the
		// dialog is built from them.
		audio.removeDialog(3);
		audio.showTrackType();
			audio.trackInfoTitle = item.title;
			if (info != null) {
				audio.trackArtist = info.artist;
				audio.trackAlbum = info.album;
				audio.trackYear = info.year;
			} else {
				// Cleared rather than left alone, so values from the previous track never show.
				audio.trackArtist = "";
				audio.trackAlbum = "";
				audio.trackYear = "";
			}
			audio.trackShoutcast = "";
			audio.trackDescription = item.description;
			audio.setNumberListeners();
			audio.showingTrackInfo = true;
			audio.prepareITunesDialog();
			audio.showDialog(2);
		}

}
