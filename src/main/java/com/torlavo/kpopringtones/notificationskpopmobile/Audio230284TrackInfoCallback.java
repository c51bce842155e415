/*
 * Receives the tag lookup result for one item and shows it in dialog 2 on the given Audio230284,
 * after closing dialog 3 and clearing the pending task and item. Title and description always come
 * from the item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230284TrackInfoCallback
		implements TrackInfoCallback
{
	final Audio230284 audio;
	final AudioItem item;

	Audio230284TrackInfoCallback(Audio230284 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.audio.removeDialog(3);
		this.audio.currentTask = null;
		this.audio.infoTitle = this.item.title;
		// A null info blanks artist, album and year, so values from a previously shown track never
		// carry over.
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
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.currentItem = null;
		this.audio.showDialog(2);
	}
}
