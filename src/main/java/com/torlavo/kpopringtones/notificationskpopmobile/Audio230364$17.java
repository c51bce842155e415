package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230364$17 implements TrackInfoCallback {
	final                   Audio230364 this$0;
	private final           AudioItem   val$playlistAudioItem;

	Audio230364$17(Audio230364 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$playlistAudioItem = audioItem;
	}

	/**
	 * A null result leaves the artist, album and year blank rather than null. The shoutcast field
	 * is always cleared.
	 */
	@Override public final void onTrackInfo(TrackInfo result) {
		this$0.removeDialog(3);
		this$0.pendingLoader = null;
		this$0.trackInfoTitle = val$playlistAudioItem.title;

		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}

		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$playlistAudioItem.description;
		this$0.trackInfoScrollY = 0;
		// The flag is set before the dialog is shown, and the pending item is dropped first.
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
