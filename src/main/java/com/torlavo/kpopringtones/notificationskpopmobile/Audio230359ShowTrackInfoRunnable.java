/*
 * A Runnable that fills the owner's track info fields from the item's own title and description,
 * blanks the artist, album, year and shoutcast fields, and clears the pending task and track. It
 * then swaps dialog 3 for dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230359ShowTrackInfoRunnable implements Runnable {
	final Audio230359 owner;
	final AudioItem audioItem;

	Audio230359ShowTrackInfoRunnable(final Audio230359 audio, final AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.pendingTask = null;

		owner.pendingTrack = null;
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
