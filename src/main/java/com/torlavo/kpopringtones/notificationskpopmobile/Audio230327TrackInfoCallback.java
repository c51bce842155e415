package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230327TrackInfoCallback implements TrackInfoCallback
{
	final Audio230327 activity;
	final AudioItem item;

	Audio230327TrackInfoCallback(Audio230327 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. When info is null, artist, album and year are
	 * blanked so values from the previous track do not linger.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		else { 
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		// showingTrackInfo is set only after the fields are filled and the scroll offset reset, and
		// the pending item is then cleared.
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoItem = null;
		this.activity.showDialog(2);
	}
}
