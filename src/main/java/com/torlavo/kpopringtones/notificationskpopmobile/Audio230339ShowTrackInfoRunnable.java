package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230339ShowTrackInfoRunnable
  implements Runnable
{
  final Audio230339 this$0;
  final AudioItem val$audioItem;

  Audio230339ShowTrackInfoRunnable(Audio230339 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    // Fallback when no info is available: the title and description come from the item, and the
    // other fields are cleared so earlier values are not shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
