package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230293$18 implements Runnable
{
	
	final AudioItem val$item;
	final Audio230293 this$0;
	
	Audio230293$18(final Audio230293 audio, final AudioItem audiItem)
	{
		this$0 = audio;
		this.val$item = audiItem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.contextItem = null;
		this$0.trackInfoTitle = this.val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
