package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230345ShowTrackInfoRunnable implements Runnable {
	final Audio230345 this$0;
	final AudioItem val$item;

	Audio230345ShowTrackInfoRunnable (final Audio230345 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run () {
		// Shows the item's own title and description with every fetched field blank.
		// The pending item is cleared before the fields are set here.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;

		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
