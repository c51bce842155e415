/*
 * Fills the activity's track info fields when a TrackInfoCallback result arrives, then shows
 * dialog 2; title and description always come from the item, artist, album and year from the
 * result.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.trackInfoTitle = item.title;
    // A null result is accepted: artist, album and year then fall back to empty strings.
    if(trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.trackItem = null;
    activity.showDialog(2);
  }

  TrackInfoLoadedCallback(Audio230307 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  private final Audio230307 activity;
  private final AudioItem item;
}
