package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows dialog 2 with only the item's title and description, leaving the other fields blank.
 */
final class Audio230343$18 implements Runnable {
	
	final AudioItem item;
	final Audio230343 owner;

	Audio230343$18(Audio230343 a, AudioItem i) {
		owner = a;
		item = i;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		// Unlike the TrackInfo callback, showTrackInfoDialog runs here before the fields are
		// filled.
		owner.showTrackInfoDialog();
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;
		
		owner.updateTrackInfoViews();
		
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

}
