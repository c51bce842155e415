package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230335ShowTrackInfoRunnable
		implements Runnable
{
	Audio230335ShowTrackInfoRunnable(final Audio230335 a1, final AudioItem audioItem)
	{
		audio = a1;
		item = audioItem;
	}

	final Audio230335 audio;
	final AudioItem item;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		this.audio.infoTask = null;
		this.audio.pendingTrack = null;
		// Fallback with no track info: only the title and description come from the item, and
		// every other field is cleared.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
