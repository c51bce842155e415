/*
 * Runnable that fills the activity's track info fields from the item alone and then shows dialog
 * 2; artist, album, year and shoutcast are set empty rather than looked up.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class ShowTrackInfoTask
    implements Runnable
{
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.infoTask = null;
    activity.trackItem = null;
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Scroll position restarts at 0 for each item shown.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  ShowTrackInfoTask(Audio230307 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  private final Audio230307 activity;
  private final AudioItem item;
}
