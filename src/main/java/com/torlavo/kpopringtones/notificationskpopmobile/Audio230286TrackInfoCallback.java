/*
 * Receives the tag lookup result for one item and shows it in dialog 2 on the given Audio230286,
 * after closing dialog 3 and clearing the info task and track info item. Title and description
 * always come from the item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230286TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio230286 audio;
	final AudioItem item;

	Audio230286TrackInfoCallback(Audio230286 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year, so values from a previously shown track never
		// carry over.
		if (info != null)
		{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoItem = null;
		this.audio.showDialog(2);
	}
}
