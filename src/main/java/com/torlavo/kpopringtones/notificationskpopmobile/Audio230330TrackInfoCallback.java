/*
 * Fills the track info fields of Audio230330 from a lookup for one item, then removes dialog 3 and
 * shows dialog 2. The title and description come from the item and the rest comes from trackInfo.
 * The shoutcast field is always cleared, and the scroll position goes back to the top.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230330TrackInfoCallback implements TrackInfoCallback {
	final Audio230330 audio;
	final AudioItem item;
	Audio230330TrackInfoCallback(Audio230330 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo gives empty strings instead of nulls for artist, album and year.
		if (trackInfo!=null) {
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
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(2);
	}
}
