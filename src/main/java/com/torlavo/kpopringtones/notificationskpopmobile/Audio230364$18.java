package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230364$18 implements Runnable {
	final                   Audio230364 this$0;
	private final           AudioItem   val$playlistAudioItem;

	Audio230364$18(Audio230364 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$playlistAudioItem = audioItem;
	}

	@SuppressWarnings("ConstantConditions")
	@Override public final void run() {
		this$0.removeDialog(3);
		// The lookup and its pending item are dropped before the fields are refilled.
		this$0.pendingLoader = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$playlistAudioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$playlistAudioItem.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
