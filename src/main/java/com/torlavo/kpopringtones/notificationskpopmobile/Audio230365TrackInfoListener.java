/*
 * Fills the owner's track-info fields from one item and its TrackInfoTask result, then opens
 * dialog 2 in place of dialog 3.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230365TrackInfoListener implements TrackInfoTask.Listener {
	final Audio230365 owner;
	final AudioItem item;

	Audio230365TrackInfoListener( Audio230365 audio, AudioItem audioItem ) {
		super();
		owner = audio; item = audioItem;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo2 trackInfo ) {
		owner.removeDialog( 3 );

		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with blank artist, album and year.
		if ( trackInfo != null ) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} // end if .. else

		// Shoutcast text is blanked here, and the description comes from the item rather than the
		// result.
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog( 2 );
	}
}
