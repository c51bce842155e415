package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills the owner's track-info fields after resetTrackInfo and before bindTrackInfo, so the values
 * bound are these. A null trackInfo leaves artist, album and year empty.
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
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio230350.resetTrackInfo(owner);
    owner.trackInfoTitle = item.title;
    if(trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always empty here, whatever the loaded trackInfo holds.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio230350.bindTrackInfo(owner);
    owner.showingTrackInfo = true;
    Audio230350.prepareTrackInfoDialog(owner);
    owner.showDialog(2);
  }

}
