package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230365ShowTrackInfoRunnable implements
	java.lang.Runnable {
	final Audio230365 owner;
	final AudioItem item;

	Audio230365ShowTrackInfoRunnable( Audio230365 audio,
		AudioItem audioItem ) {
		super();
		owner = audio; item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog( 3 );

		// Shows only the item's title and description; the pending item is cleared before these
		// fields and showingTrackInfo are set.
		owner.metadataTask = null; owner.pendingItem = null;
		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
}
