package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230315TrackInfoCallback implements TrackInfoCallback
{
  final Audio230315 activity;
  final AudioItem item;

  Audio230315TrackInfoCallback(Audio230315 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, and the lookup and its pending track are
    // cleared.
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.trackInfoTitle = item.title;
    // Without track info, artist, album and year are blank. Title and description always come from
    // the item.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // The scroll position is reset after every field is set and before dialog 2 is shown.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingTrack = null;
    activity.showDialog(2);
  }
}
