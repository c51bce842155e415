/*
 * Runnable that fills the owning Audio230331's track-info fields from an AudioItem's title and
 * description alone. It blanks artist, album, year and shoutcast, clears the pending task and
 * current item, then removes dialog 3 and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230331ShowTrackInfoRunnable implements Runnable
{
	final Audio230331 audio;
	final AudioItem item;
	
	Audio230331ShowTrackInfoRunnable(Audio230331 paramAudio230331, AudioItem paramAudioItem)
	{
		this.audio = paramAudio230331;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.currentItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
