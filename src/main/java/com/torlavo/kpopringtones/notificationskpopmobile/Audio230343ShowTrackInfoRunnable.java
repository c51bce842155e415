package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields blank.
 */
final class Audio230343ShowTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio230343 owner;

	Audio230343ShowTrackInfoRunnable(Audio230343 a, AudioItem i) {
		owner = a;
		item = i;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.trackInfoTask = null;
		// Unlike the TrackInfo callback, the pending item is cleared here before the fields are
		// filled.
		owner.gettingTrackInfo = null;
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
