package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Receives the lookup result for the item. On success the details go to Audio230282.
 */
final class Audio230282TrackCallback
  implements StreamMetadataTask.TrackCallback
{
  final Audio230282 activity;
  final AudioItem item;

  Audio230282TrackCallback(Audio230282 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 details)
  {
    this.activity.showTrackInfo(this.item, details);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other error code is dropped.
    if ((code != -3) && (code != -1))
      return;
    this.activity.lastBadHtml = message;
  }
}
