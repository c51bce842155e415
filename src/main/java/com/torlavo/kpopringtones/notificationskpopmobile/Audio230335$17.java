package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230335$17
		implements TrackInfoCallback
{
	Audio230335$17(final Audio230335 a1, final AudioItem audioItem)
	{
		audio = a1;
		item = audioItem;
	}

	final Audio230335 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfoLoaded(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		audio.removeDialog(3);
		Audio230335.access$5100(this.audio);
		this.audio.infoTitle = this.item.title;
		// With no track info, artist, album and genre are cleared so that values from an earlier
		// track do not remain.
		if (paramTrackInfo != null)
		{
			this.audio.infoArtist = paramTrackInfo.artist;
			this.audio.infoAlbum = paramTrackInfo.album;
			this.audio.infoGenre = paramTrackInfo.genre;
		}
		else
		{
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		// Comment and file name are reset on both paths.
		this.audio.infoComment = "";
		this.audio.infoFileName = this.item.fileName;
		Audio230335.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		Audio230335.access$5300(this.audio);
		this.audio.showDialog(2);
	}
}
