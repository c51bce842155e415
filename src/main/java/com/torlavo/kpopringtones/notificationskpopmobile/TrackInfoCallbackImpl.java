/*
 * Copies the viewed item's title and description, plus artist, album and year when metadata
 * arrived, into the owning activity's track-info fields, then swaps dialog 3 for dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Callback listener for receiving track information.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {

	final Audio230344 owner;
	final AudioItem item;

	/**
	 * Constructor
	 * @param ctx Current Context
	 * @param audioItem The AudioItem being viewed/downloaded
	 */
	TrackInfoCallbackImpl(Audio230344 ctx, AudioItem audioItem) {
		this.owner = ctx;
		this.item = audioItem;
	}

	/*
	 * (non-Javadoc)
	 * @see com.torlavo.kpopringtones.notificationskpopmobile.TrackInfoCallback#onTrackInfo(com.torlavo.kpopringtones.notificationskpopmobile.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the pending task cleared before any field is set, so no earlier
		// request stays recorded on the owner.
		this.owner.removeDialog(3);
		this.owner.pendingTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo gives empty strings, never nulls, for artist, album and year.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrackItem = null;

		// Shown last, so the dialog reads fields that are already filled.
		this.owner.showDialog(2);

	}

}
