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
	 * Dialog 3 is removed before dialog 2 is shown. When info is null, artist, album and genre are
	 * blanked so values from the previous track do not linger.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackState();
		this.this$0.infoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.infoArtist = info.artist;
			this.this$0.infoAlbum = info.album;
			this.this$0.infoGenre = info.genre;
		}
		else { 
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$item.path;
		this.this$0.refreshTrackViews();
		// infoReady is set only after the fields and views are refreshed, and prepareTrackDialog
		// then runs on the filled fields.
		this.this$0.infoReady = true;
		this.this$0.prepareTrackDialog();
		this.this$0.showDialog(2);
	}
}
