package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230315$17 implements TrackInfoCallback
{
  final Audio230315 activity;
  final AudioItem item;

  Audio230315$17(Audio230315 paramAudio230315, AudioItem paramAudioItem)
  {
    activity = paramAudio230315;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, and both pending track-info tasks are
    // cancelled.
    activity.removeDialog(3);
    activity.cancelTrackInfoDownloadTask();
    activity.trackInfoTitle = item.title;
    // Without track info, artist, album and year are blank. Title and description always come from
    // the item.
    if (paramTrackInfo != null)
    {
      activity.trackInfoArtist = paramTrackInfo.artist;
      activity.trackInfoAlbum = paramTrackInfo.album;
      activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The display is adjusted after every field is set and before dialog 2 is shown.
    activity.adjustTrackInfoDisplay();
    activity.showingTrackInfo = true;
    activity.cancelTrackInfoExtractionTask();
    activity.showDialog(2);
  }
}
