package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230336ShowTrackInfoRunnable implements Runnable
{
  final Audio230336 outer;
  final AudioItem item;
  
  Audio230336ShowTrackInfoRunnable(Audio230336 outer, AudioItem item)
  {
	this.outer = outer;
	this.item = item;
  }
  
  @Override
  public final void run()
  {
	outer.removeDialog(3);
	outer.infoTask = null;
	outer.pendingTrack = null;
	outer.trackInfoTitle = item.title;
    // Sets the same fields as the track-info callback, but with every tag empty; only the item's
    // title and description are filled.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
