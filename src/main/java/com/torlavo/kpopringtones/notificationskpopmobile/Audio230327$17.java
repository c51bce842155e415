package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230327$17 implements TrackInfoCallback
{
	final Audio230327 this$0;
	final AudioItem val$item;

	Audio230327$17(Audio230327 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. When info is null, artist, album and year are
	 * blanked so values from the previous track do not linger.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		}
		else { 
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// showingTrackInfo is set only after the fields are filled and the scroll offset reset, and
		// the pending item is then cleared.
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
