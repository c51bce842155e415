package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230335$18
		implements Runnable
{
	Audio230335$18(final Audio230335 a1, final AudioItem audioItem)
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
		Audio230335.access$5100(this.audio);
		Audio230335.access$5300(this.audio);
		// Fallback with no track info: only the title and file name come from the item, and every
		// other field is cleared.
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoFileName = this.item.fileName;
		Audio230335.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
