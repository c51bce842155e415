package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills only the item's title and description. Unlike $17, access$5300 runs before the fields are
 * set and before trackInfoLoaded becomes true.
 */
final class Audio230282$18
  implements Runnable
{
  final Audio230282 this$0;
  final AudioItem val$item;

  Audio230282$18(Audio230282 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio230282.access$5100(this.this$0);
    Audio230282.access$5300(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio230282.access$4900(this.this$0);
    this.this$0.trackInfoLoaded = true;
    this.this$0.showDialog(2);
  }
}
