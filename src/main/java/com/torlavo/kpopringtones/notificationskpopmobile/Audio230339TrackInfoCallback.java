/*
 * A callback that closes dialog 3 and clears trackInfoTask and pendingItem once lookup ends. It
 * fills the activity's artist, album and year from the result and the title and description from
 * the AudioItem. It then resets the scroll, marks the info as showing and opens dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230339TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio230339 activity;
  final AudioItem audioItem;

  Audio230339TrackInfoCallback(Audio230339 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.audioItem.title;
    // A null result still opens dialog 2, with artist, album and year set to empty strings.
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
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
