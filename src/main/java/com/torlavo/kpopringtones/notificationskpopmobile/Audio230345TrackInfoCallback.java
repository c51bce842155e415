package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230345TrackInfoCallback implements TrackInfoCallback {
	final Audio230345 this$0;
	final AudioItem val$item;

	Audio230345TrackInfoCallback (final Audio230345 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo (final TrackInfo info) {
		// Title and description always come from the item. Artist, album and year come from info,
		// or are blank when info is null. Fields are filled and prepared before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;

		this.this$0.showDialog(2);
	}
}
