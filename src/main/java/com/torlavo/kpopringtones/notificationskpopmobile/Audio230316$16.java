package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230316$16 implements StreamMetadataTask.TrackCallback {
  final Audio230316 this$0;

  final AudioItem val$item;

  @Override
  public void onTrackInfo(TrackInfo2 trackInfo) {
    this$0.showTrackInfo(val$item, trackInfo);
  }

  @Override
  public void onError(String message, int code) {
    // Only codes -3 and -1 store the message. Every other status code is ignored.
    if (code != -3 && code != -1) {
      return;
    }

    this$0.lastBadHtml = message;
  }

  Audio230316$16(Audio230316 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
}
