/*
 * Handles one item's tag lookup result: removes dialog 3, fills the activity's track info fields,
 * then shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230293TrackInfoCallback implements TrackInfoCallback
{
	
	final AudioItem item;
	final Audio230293 activity;
	
	Audio230293TrackInfoCallback(final Audio230293 audio, final AudioItem audiItem)
	{
		activity = audio;
		this.item = audiItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		activity.removeDialog(3);
		activity.pendingTask = null;
		activity.trackInfoTitle = this.item.title;
		
		// A null result still opens the dialog; artist, album and year are blanked rather than
		// keeping earlier values.
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		// The dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.contextItem = null;
		activity.showDialog(2);
	}
}
