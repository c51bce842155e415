/*
 * Fills the activity's track-info fields for one AudioItem when a tag lookup answers, then shows
 * dialog 2; title and description always come from the item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230282TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio230282 activity;
  final AudioItem item;

  Audio230282TrackInfoCallback(Audio230282 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // With a null TrackInfo the artist, album and year are emptied, so values from an earlier
    // track are not shown.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The stored scroll offset is reset to 0 for each new item.
    this.activity.trackInfoScrollY = 0;
    // showingTrackInfo is set before pendingItem is cleared and showDialog(2) runs.
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
