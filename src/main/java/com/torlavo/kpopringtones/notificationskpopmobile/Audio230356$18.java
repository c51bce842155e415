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
    // Fills the same fields as a null-info callback, but here pendingItem is cleared before the
    // fields are filled.
    Audio230356 activity = this$0;
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = val$item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = val$item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
