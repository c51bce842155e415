package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track-info dialog with only the item's title and description. Unlike the loaded
 * callback, prepareTrackInfoDialog runs before the fields are set and bound.
 */
final class Audio230350_DialogRunnable implements Runnable {

  // -----------------------------------------------------------------------------------------------
  // INSTANCE
  // -----------------------------------------------------------------------------------------------

  final Audio230350 owner;
  final AudioItem    item;

  // -----------------------------------------------------------------------------------------------
  // CONSTRUCTORS
  // -----------------------------------------------------------------------------------------------

  Audio230350_DialogRunnable(Audio230350 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  // -----------------------------------------------------------------------------------------------
  // Runnable implementation
  // -----------------------------------------------------------------------------------------------

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio230350.resetTrackInfo(owner);
    Audio230350.prepareTrackInfoDialog(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio230350.bindTrackInfo(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
