/*
 * Opens the track info dialog for an item with no fetched metadata, using only the item's own
 * title and description.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230293ShowTrackInfoRunnable implements Runnable
{
	
	final AudioItem item;
	final Audio230293 activity;
	
	Audio230293ShowTrackInfoRunnable(final Audio230293 audio, final AudioItem audiItem)
	{
		activity = audio;
		this.item = audiItem;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.contextItem = null;
		activity.trackInfoTitle = this.item.title;
		// Blanked so artist, album, year and shoutcast values from an earlier track cannot
		// reappear.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
