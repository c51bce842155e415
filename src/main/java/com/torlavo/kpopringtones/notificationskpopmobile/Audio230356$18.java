package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog without any track details.
 */
final class Audio230356$18 implements Runnable {
  final Audio230356 this$0;
  final AudioItem val$item;
  
  Audio230356$18(Audio230356 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run() {
    // Fills the same fields as a null-info callback, but here access$5300 runs before the fields
    // are filled.
    Audio230356 activity = this$0;
    activity.removeDialog(3);
    Audio230356.access$5100(activity);
    Audio230356.access$5300(activity);
    activity.infoTitle = val$item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoPath = val$item.path;
    Audio230356.access$4900(activity);
    activity.infoDialogPending = true;
    activity.showDialog(2);
  }
}
