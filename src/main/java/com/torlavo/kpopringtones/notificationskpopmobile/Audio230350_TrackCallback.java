/*
 * Passes StreamMetadataTask track results for one AudioItem to owner.showTrackInfo, with the item
 * the callback was built with. On error it stores the last bad HTML on the owner, but only when
 * the status is -3 or -1.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230350_TrackCallback implements StreamMetadataTask.TrackCallback {

  // -----------------------------------------------------------------------------------------------
  // INSTANCE
  // -----------------------------------------------------------------------------------------------

  final Audio230350 owner;
  final AudioItem    item;

  // -----------------------------------------------------------------------------------------------
  // CONSTRUCTORS
  // -----------------------------------------------------------------------------------------------

  Audio230350_TrackCallback(Audio230350 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  // -----------------------------------------------------------------------------------------------
  // TrackCallback implementation
  // -----------------------------------------------------------------------------------------------

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo) { owner.showTrackInfo(item, trackInfo); }

  @Override
  public final void onError(String lastBadHtml, int lastStatus) {
    // The -3 case falls through to the -1 assignment; any other status leaves owner.lastBadHtml as
    // it was.
    switch (lastStatus) {
    case -3:
    case -1:
      owner.lastBadHtml = lastBadHtml;
    }
  }

}
