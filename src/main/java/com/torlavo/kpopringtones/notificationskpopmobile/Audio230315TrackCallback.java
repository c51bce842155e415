package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230315TrackCallback
  implements StreamMetadataTask.TrackCallback
{
  final Audio230315 activity;
  final AudioItem item;

  Audio230315TrackCallback(Audio230315 audio, AudioItem audioItem)
  {
    activity = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    // Metadata is forwarded together with the item it was requested for.
    activity.showTrackInfo(item, trackInfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message in lastBadHtml. Every other code is ignored.
    if ((code == -3) || (code == -1))
      activity.lastBadHtml = message;
  }
}
