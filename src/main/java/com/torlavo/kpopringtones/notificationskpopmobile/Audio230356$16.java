package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Passes track info for val$item back to this$0 and keeps selected status messages.
 */
final class Audio230356$16 implements StreamMetadataTask.TrackCallback {
  final Audio230356 this$0;
  final AudioItem val$item;
  
  Audio230356$16(Audio230356 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 info) {
    this$0.showTrackInfo(val$item, info);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message.
    if (code == -3 || code == -1)
      this$0.lastBadHtml = message;
  }
}
