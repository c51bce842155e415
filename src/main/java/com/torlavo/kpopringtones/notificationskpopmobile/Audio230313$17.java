package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills the owner's track-info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio230313 owner;
	final AudioItem   item;

	TrackInfoLoadedCallback( Audio230313 audio, AudioItem item )
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded( final TrackInfo info )
	{
		this.owner.removeDialog(3);
		Audio230313.access$5100(this.owner);
		this.owner.trackInfoTitle = this.item.title;

		// Without info, artist, album and year are shown blank rather than left from an earlier
		// track.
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
		Audio230313.access$4900(this.owner);
		// Set before showDialog so the dialog is built in the track-info state.
		this.owner.showingTrackInfo = true;
		Audio230313.access$5300(this.owner);
		this.owner.showDialog(2);
	}
}
