package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230330$17 implements TrackInfoCallback {
	final Audio230330 audio;
	final AudioItem item;
	Audio230330$17(Audio230330 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio230330.access$5100(audio);
		audio.infoTitle = item.title;
		// A null trackInfo gives empty strings instead of nulls for artist, album and genre.
		if (trackInfo!=null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoExtra = "";
		audio.infoLocation = item.location;
		Audio230330.access$4900(audio);
		// Set before showDialog so the dialog sees that new info is waiting.
		audio.infoDialogPending = true;
		Audio230330.access$5300(audio);
		audio.showDialog(2);
	}
}
