/*
 * Opens dialog 2 using only the item's own data. It first removes dialog 3 and drops trackInfoTask
 * and trackInfoItem, then copies the title and description from the item and sets artist, album,
 * year and shoutcast to empty strings.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230327ShowTrackInfoRunnable implements Runnable
{
	final Audio230327 activity;
	final AudioItem item;

	Audio230327ShowTrackInfoRunnable(Audio230327 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// The scroll offset is reset to 0 and showingTrackInfo is set before showDialog(2), so
		// both already hold when dialog 2 is created.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
