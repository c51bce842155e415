/*
 * Posted to show track info without a metadata lookup. It closes dialog 3, clears the pending
 * lookup and fills the owner's fields from the item's title and description. Artist, album, year
 * and shoutcast are left blank, scrolling is reset to the top, and dialog 2 is shown.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230313ShowTrackInfoRunnable implements Runnable
{
	final Audio230313 owner;
	final AudioItem   item;

	Audio230313ShowTrackInfoRunnable( Audio230313 audio, AudioItem item )
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.metadataTask = null;
		this.owner.pendingTrackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
