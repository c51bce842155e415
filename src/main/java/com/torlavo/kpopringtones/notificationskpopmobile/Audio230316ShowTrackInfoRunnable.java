package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230316ShowTrackInfoRunnable
  implements Runnable
{
  final Audio230316 activity;
  final AudioItem item;

  @Override
  public void run()
  {
    // Title and description come from the item, and the other track fields are emptied. Here
    // the pending track is cleared before the fields are set.
    activity.removeDialog(3);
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

  Audio230316ShowTrackInfoRunnable(Audio230316 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }
}
