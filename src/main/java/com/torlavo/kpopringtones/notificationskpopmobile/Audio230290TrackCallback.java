/*
 * Forwards one item's stream metadata lookup to the owner: error codes -3 and -1 keep the returned
 * HTML in lastBadHtml, other codes are ignored, and metadata goes to showTrackInfo.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230290TrackCallback
  implements StreamMetadataTask.TrackCallback
{
	final Audio230290 owner;  
  final AudioItem item;
  Audio230290TrackCallback(Audio230290 owner, AudioItem item) {this.owner = owner; this.item = item; }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1)) {
      owner.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 metadata)
  {
    owner.showTrackInfo(item, metadata);
  }
}
