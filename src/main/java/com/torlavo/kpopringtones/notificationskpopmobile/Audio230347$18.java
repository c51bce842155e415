package com.torlavo.kpopringtones.notificationskpopmobile;

// Anonymous Runnable class used by Audio230347.
final class Audio230347$18 implements Runnable {
	@Override
	public final void run() {
		// Here the controls are updated before hasInfo is set; only title and url come from the
		// item.
		this$0.removeDialog(3);
		Audio230347.clearTrackInfo(this$0);
		Audio230347.updateTrackControls(this$0);

		this$0.title = item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.comment = "";
		this$0.url = item.url;

		Audio230347.refreshTrackInfoView(this$0);

		this$0.hasInfo = true;
		this$0.showDialog(2);
	}


	Audio230347$18(Audio230347 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}


	final Audio230347 this$0;

	final AudioItem item;
}
