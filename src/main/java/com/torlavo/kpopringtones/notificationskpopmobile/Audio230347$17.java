package com.torlavo.kpopringtones.notificationskpopmobile;

// Anonymous TrackInfoCallback class used by Audio230347.
final class Audio230347$17 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the old info cleared before the new fields are filled in.
		this$0.removeDialog(3);

		Audio230347.clearTrackInfo(this$0);

		this$0.title = item.title;

		// With a null trackInfo the fields become empty strings, so no earlier values remain.
		if (trackInfo != null) {
			this$0.artist = trackInfo.artist;
			this$0.album = trackInfo.album;
			this$0.genre = trackInfo.genre;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}

		this$0.comment = "";
		this$0.url = item.url;

		Audio230347.refreshTrackInfoView(this$0);

		// hasInfo is set only after the view is refreshed, and before the controls are updated and
		// dialog 2 is shown.
		this$0.hasInfo = true;

		Audio230347.updateTrackControls(this$0);
		this$0.showDialog(2);
	}


	Audio230347$17(Audio230347 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}


	final Audio230347 this$0;

	final AudioItem item;
}
