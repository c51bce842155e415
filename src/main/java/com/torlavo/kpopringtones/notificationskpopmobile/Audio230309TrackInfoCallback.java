/*
 * Copies a TrackInfo's artist, album and year into Audio230309 along with the item's title and
 * description, clears infoTask and pendingTrack, then removes dialog 3 and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230309TrackInfoCallback implements TrackInfoCallback {

	final Audio230309 audio;
	final AudioItem item;
	Audio230309TrackInfoCallback(Audio230309 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.infoTask = null;
			audio.trackInfoTitle = item.title;
			// A null result still opens the dialog, with blank artist, album and year.
			if (info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
			audio.showingTrackInfo = true;
			audio.pendingTrack = null;
			audio.showDialog(2);
		}

}
