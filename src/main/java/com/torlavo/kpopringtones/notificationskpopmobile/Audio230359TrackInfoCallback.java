/*
 * When a track info lookup ends, this removes dialog 3, fills the owner's fields from the item and
 * the result, resets the scroll to 0, clears the pending task and track, and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230359TrackInfoCallback implements TrackInfoCallback {
	final Audio230359 owner;
	final AudioItem audioItem;

	Audio230359TrackInfoCallback(final Audio230359 audio, final AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);

		owner.pendingTask = null;
		owner.trackInfoTitle = audioItem.title;

		// A null result still opens the dialog, with blank artist, album and year next to the
		// item's title and description.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;

		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
