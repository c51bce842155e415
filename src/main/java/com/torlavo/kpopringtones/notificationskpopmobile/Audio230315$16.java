package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230315$16
  implements StreamMetadataTask.TrackCallback
{
  final Audio230315 activity;
  final AudioItem item;

  Audio230315$16(Audio230315 paramAudio230315, AudioItem paramAudioItem)
  {
    activity = paramAudio230315;
    item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    // Metadata is forwarded together with the item it was requested for.
    activity.showTrackInfo(item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message in lastBadHtml. Every other code is ignored.
    if ((paramInt == -3) || (paramInt == -1))
      activity.lastBadHtml = paramString;
  }
}
