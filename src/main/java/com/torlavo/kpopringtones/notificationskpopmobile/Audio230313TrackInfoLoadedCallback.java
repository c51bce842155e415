/*
 * Receives a track-info lookup result and shows it. It closes dialog 3, clears the finished task
 * and the pending item, and takes the title and description from the item and the artist, album
 * and year from the result. It then opens dialog 2 scrolled to the top.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230313TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio230313 owner;
	final AudioItem   item;

	Audio230313TrackInfoLoadedCallback( Audio230313 audio, AudioItem item )
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( final TrackInfo info )
	{
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with blank artist, album and year.
		if ( info != null ) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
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
		this.owner.pendingTrackInfoItem = null;
		this.owner.showDialog(2);
	}
}
