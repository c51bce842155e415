/*
 * Receives the tags looked up for the stored item, closes dialog 3, clears pendingLoader, fills
 * the activity's track info fields and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230364TrackInfoCallback implements TrackInfoCallback {
	final                   Audio230364 activity;
	private final           AudioItem   playlistAudioItem;

	Audio230364TrackInfoCallback(Audio230364 activity, AudioItem audioItem) {
		this.activity = activity;
		this.playlistAudioItem = audioItem;
	}

	@Override public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.pendingLoader = null;
		activity.trackInfoTitle = playlistAudioItem.title;

		// When the lookup gave null, artist, album and year are emptied rather than left from the
		// previous item.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// Shoutcast is always blank, and the description comes from the item, not the result.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = playlistAudioItem.description;
		activity.trackInfoScrollY = 0;
		// The flag is set before the dialog is shown, and the pending item is dropped first.
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
