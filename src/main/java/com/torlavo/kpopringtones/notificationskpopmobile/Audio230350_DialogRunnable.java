package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track-info dialog with only the item's title and description. Unlike the loaded
 * callback, the pending item is cleared before the fields are set.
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
    owner.infoTask = null;
    owner.trackInfoItem = null;
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.scrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
