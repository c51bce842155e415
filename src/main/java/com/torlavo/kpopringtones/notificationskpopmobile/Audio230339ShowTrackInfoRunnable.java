/*
 * A Runnable that closes dialog 3 and fills the activity's track-info fields from the AudioItem's
 * own title and description, blanking artist, album, year and shoutcast. It also clears
 * trackInfoTask and pendingItem, resets the scroll position to the top, marks the info as showing
 * and opens dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230339ShowTrackInfoRunnable
  implements Runnable
{
  final Audio230339 activity;
  final AudioItem audioItem;

  Audio230339ShowTrackInfoRunnable(Audio230339 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
