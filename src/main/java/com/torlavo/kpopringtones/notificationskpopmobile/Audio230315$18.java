package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230315$18 implements Runnable
{
  final Audio230315 activity;
  final AudioItem item;

  Audio230315$18(Audio230315 paramAudio230315, AudioItem paramAudioItem)
  {
    activity = paramAudio230315;
    item = paramAudioItem;
  }

  @Override
  public final void run()
  {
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
}
