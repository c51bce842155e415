package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230335TrackInfoCallback
		implements TrackInfoCallback
{
	Audio230335TrackInfoCallback(final Audio230335 a1, final AudioItem audioItem)
	{
		audio = a1;
		item = audioItem;
	}

	final Audio230335 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year are cleared so that values from an earlier
		// track do not remain.
		if (paramTrackInfo != null)
		{
			this.audio.trackInfoArtist = paramTrackInfo.artist;
			this.audio.trackInfoAlbum = paramTrackInfo.album;
			this.audio.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Shoutcast text and description are reset on both paths.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrack = null;
		this.audio.showDialog(2);
	}
}
