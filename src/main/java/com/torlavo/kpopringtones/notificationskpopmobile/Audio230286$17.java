package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230286$17
		implements TrackInfoCallback
{
	final Audio230286 audio;
	final AudioItem item;

	Audio230286$17(Audio230286 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Title and description always come from the item. Artist, album and year come from info, or
	 * are blanked when info is null, so values from an earlier track never remain.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.audio.removeDialog(3);
		Audio230286.access$5100(this.audio);
		this.audio.infoTitle = this.item.title;
		if (info != null)
		{
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		}
		else
		{
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		this.audio.infoShoutcast = "";
		this.audio.infoDescription = this.item.description;
		Audio230286.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		Audio230286.access$5300(this.audio);
		this.audio.showDialog(2);
	}
}
