/*
 * Shows track info for the captured item when no metadata is available: title and description come
 * from the item, and the other text fields are set to empty strings.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230315ShowTrackInfoRunnable implements Runnable
{
  final Audio230315 activity;
  final AudioItem item;

  Audio230315ShowTrackInfoRunnable(Audio230315 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // The lookup and pending track are dropped before any field is set.
    activity.infoTask = null;
    activity.pendingTrack = null;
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
