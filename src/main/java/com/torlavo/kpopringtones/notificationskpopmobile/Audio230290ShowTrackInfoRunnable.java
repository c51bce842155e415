/*
 * Shows track info for one item using only its title and description: closes dialog 3, clears the
 * owner's task and pending item, blanks artist, album, year and stream fields, then opens dialog
 * 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230290ShowTrackInfoRunnable
  implements Runnable
{
  final Audio230290 owner;
  final AudioItem item;
  Audio230290ShowTrackInfoRunnable(Audio230290 owner, AudioItem item) {this.owner = owner; this.item = item; }
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    
    owner.trackInfoTask = null;
    owner.pendingItem = null;
    
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
