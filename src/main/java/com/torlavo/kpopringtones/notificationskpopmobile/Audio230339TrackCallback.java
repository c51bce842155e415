package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230339TrackCallback
  implements StreamMetadataTask.TrackCallback
{
  final Audio230339 this$0;
  final AudioItem val$audioItem;

  Audio230339TrackCallback(Audio230339 activity, AudioItem audioItem)
  {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }
  
  @Override
  public final void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 record the URL. All other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.this$0.lastBadHtml = url;
    }
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    // Passes the fetched info, together with the item that requested it, to the activity.
    this.this$0.showTrackInfo(this.val$audioItem, trackInfo);
  }
}
