package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills only the item's title and description. Unlike Audio230282TrackInfoCallback, pendingItem is
 * cleared before the fields are set and before showingTrackInfo becomes true.
 */
final class Audio230282ShowTrackInfoRunnable
  implements Runnable
{
  final Audio230282 activity;
  final AudioItem item;

  Audio230282ShowTrackInfoRunnable(Audio230282 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
