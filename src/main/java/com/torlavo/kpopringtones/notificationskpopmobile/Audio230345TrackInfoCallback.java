/*
 * Receives a track-info lookup result for one item, removes dialog 3, fills the activity's
 * track-info fields and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230345TrackInfoCallback implements TrackInfoCallback {
	final Audio230345 activity;
	final AudioItem item;

	Audio230345TrackInfoCallback (final Audio230345 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year blank, while the title and description
		// always come from the item itself.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;

		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingItem = null;

		this.activity.showDialog(2);
	}
}
