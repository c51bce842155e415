package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Passes track info for val$item back to this$0 and keeps selected status messages.
 */
final class Audio230356$16 implements RemoteInfoTask.TrackCallback {
  final Audio230356 this$0;
  final AudioItem val$item;
  
  Audio230356$16(Audio230356 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 info) {
    Audio230356.access$3100(this$0, val$item, info);
  }
  
  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 keep the message.
    if (code == -3 || code == -1)
      this$0.trackInfoMessage = message;
  }
}
