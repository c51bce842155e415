package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230330$18 implements Runnable {
	final Audio230330 audio;
	final AudioItem item;
	Audio230330$18(Audio230330 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio230330.access$5100(audio);
		Audio230330.access$5300(audio);
		// Used when no track info is available: only title and location are filled, and every
		// other field is cleared to empty.
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoExtra = "";
		audio.infoLocation = item.location;
		Audio230330.access$4900(audio);
		audio.infoDialogPending = true;
		audio.showDialog(2);
	}
}
