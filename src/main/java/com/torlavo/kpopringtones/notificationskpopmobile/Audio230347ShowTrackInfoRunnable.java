package com.torlavo.kpopringtones.notificationskpopmobile;

// Anonymous Runnable class used by Audio230347.
final class Audio230347ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		// Here the pending item is cleared before showingTrackInfo is set; only title and
		// description come from the item.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;

		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;

		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}


	Audio230347ShowTrackInfoRunnable(Audio230347 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}


	final Audio230347 this$0;

	final AudioItem item;
}
