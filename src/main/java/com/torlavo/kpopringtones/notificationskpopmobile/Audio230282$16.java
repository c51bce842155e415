package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Receives the lookup result for val$item. On success the details go to Audio230282.
 */
final class Audio230282$16
  implements StreamMetadataTask.TrackCallback
{
  final Audio230282 this$0;
  final AudioItem val$item;

  Audio230282$16(Audio230282 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 details)
  {
    this.this$0.showTrackInfo(this.val$item, details);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message; any other error code is dropped.
    if ((code != -3) && (code != -1))
      return;
    this.this$0.lastBadHtml = message;
  }
}
