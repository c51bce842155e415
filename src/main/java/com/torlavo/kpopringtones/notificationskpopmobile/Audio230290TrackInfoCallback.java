/*
 * Fills the owner's track info fields for one item when a lookup finishes, after closing dialog 3
 * and clearing the task, then opens dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230290TrackInfoCallback
  implements TrackInfoCallback
{
	final Audio230290 owner;
	final AudioItem item;
  Audio230290TrackInfoCallback(Audio230290 owner, AudioItem item) {this.owner = owner; this.item = item; }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(3);
    
    owner.trackInfoTask = null;
    
    owner.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year set to empty strings so only
    // title and description show.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(2);
  }
}
