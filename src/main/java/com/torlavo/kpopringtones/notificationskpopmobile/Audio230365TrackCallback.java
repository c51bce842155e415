/*
 * Hands track-info callbacks for one item to its Audio230365 owner: results go to showTrackInfo,
 * while errors may only store their HTML.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230365TrackCallback implements
	StreamMetadataTask.TrackCallback, TrackInfoTask.Listener {
	final Audio230365 owner;
	final AudioItem item;

	Audio230365TrackCallback( Audio230365 audio, AudioItem audioItem ) {
		super();
		owner = audio; item = audioItem;
	}

	@Override
	public final void onTrackInfo(
		TrackInfo2 trackInfo ) {
		owner.showTrackInfo( item, trackInfo );
	}

	@Override
	public final void onError( String html, int status ) {
		// Other statuses return early, leaving lastHtml unchanged.
		if ( status != -3 &&
			 status != -1 )
			return;

		owner.lastHtml = html;
	}
}
