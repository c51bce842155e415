package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Passes track info for the item back to the activity and keeps selected status messages.
 */
final class Audio230356TrackCallback implements StreamMetadataTask.TrackCallback {
  final Audio230356 activity;
  final AudioItem item;
  
  Audio230356TrackCallback(Audio230356 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 info) {
    activity.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 keep the message.
    if (code == -3 || code == -1)
      activity.lastBadHtml = message;
  }
}
