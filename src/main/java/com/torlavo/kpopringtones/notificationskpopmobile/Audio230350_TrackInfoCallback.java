package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills the owner's track-info fields after the lookup is cleared and before the scroll offset is
 * reset, so the dialog shows these. A null trackInfo leaves artist, album and year empty.
 */
final class Audio230350_TrackInfoCallback implements TrackInfoCallback {

  // -----------------------------------------------------------------------------------------------
  // INSTANCE
  // -----------------------------------------------------------------------------------------------

  final Audio230350 owner;
  final AudioItem    item;

  // -----------------------------------------------------------------------------------------------
  // CONSTRUCTORS
  // -----------------------------------------------------------------------------------------------

  Audio230350_TrackInfoCallback(Audio230350 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  // -----------------------------------------------------------------------------------------------
  // TrackInfoCallback implementation
  // -----------------------------------------------------------------------------------------------

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.infoTask = null;
    owner.trackTitle = item.title;
    if(trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    }
    else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    // Always empty here, whatever the loaded trackInfo holds.
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    owner.scrollY = 0;
    owner.showingTrackInfo = true;
    owner.trackInfoItem = null;
    owner.showDialog(2);
  }

}
