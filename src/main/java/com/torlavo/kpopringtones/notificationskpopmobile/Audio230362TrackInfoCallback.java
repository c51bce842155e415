/*
 * Fills the owner's track-info fields once track info arrives for an item, then swaps dialog 3 for
 * dialog 2. The title and description always come from the item, and the shoutcast text is always
 * cleared.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230362TrackInfoCallback implements TrackInfoCallback {
	final Audio230362 owner;
	final AudioItem item;

	Audio230362TrackInfoCallback(Audio230362 audio230362, final AudioItem passedAudioItem) {
		this.owner = audio230362;
		this.item = passedAudioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo passedTrackInfo) {			
		this.owner.removeDialog(3);

		this.owner.pendingTask = null;

		this.owner.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year as empty strings.
		if (passedTrackInfo != null) {
			this.owner.trackInfoArtist = passedTrackInfo.artist;
			this.owner.trackInfoAlbum = passedTrackInfo.album;
			this.owner.trackInfoYear = passedTrackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";

		this.owner.trackInfoDescription = item.description;									

		this.owner.trackInfoScrollY = 0;

		// Set after the scroll offset is reset and before the pending item is dropped and showDialog.
		this.owner.trackInfoShowing = true;

		this.owner.pendingItem = null;

		this.owner.showDialog(2);								
	}
}
