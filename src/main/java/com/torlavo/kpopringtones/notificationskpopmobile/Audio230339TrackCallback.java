/*
 * A StreamMetadataTask callback bound to one AudioItem. It forwards found track info to the
 * activity's showTrackInfo for that item, and records failing urls in lastBadHtml.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230339TrackCallback
  implements StreamMetadataTask.TrackCallback
{
  final Audio230339 activity;
  final AudioItem audioItem;

  Audio230339TrackCallback(Audio230339 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 record the url. Any other error code is ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.activity.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.activity.showTrackInfo(this.audioItem, trackInfo);
  }
}
