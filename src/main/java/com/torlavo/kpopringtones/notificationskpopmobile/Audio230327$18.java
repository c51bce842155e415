package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230327$18 implements Runnable
{
	final Audio230327 this$0;
	final AudioItem val$item;

	Audio230327$18(Audio230327 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackState();
		this.this$0.prepareTrackDialog();
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$item.path;
		this.this$0.refreshTrackViews();
		this.this$0.infoReady = true;
		this.this$0.showDialog(2);
	}
}
