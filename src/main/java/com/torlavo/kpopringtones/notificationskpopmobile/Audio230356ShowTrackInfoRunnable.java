package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog without any track details.
 */
final class Audio230356ShowTrackInfoRunnable implements Runnable {
  final Audio230356 activity;
  final AudioItem item;
  
  Audio230356ShowTrackInfoRunnable(Audio230356 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // Fills the same fields as a null-info callback, but here pendingItem is cleared before the
    // fields are filled.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    activity.pendingItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
