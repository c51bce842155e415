package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230316$16 implements TrackInfoTask.TrackCallback {
  final Audio230316 this$0;

  final AudioItem val$item;

  @Override
  public void onTrackInfo(TrackInfo trackInfo) {
    Audio230316.access$3100(this$0, val$item, trackInfo);
  }

  @Override
  public void onStatus(String message, int code) {
    // Only codes -3 and -1 store the message. Every other status code is ignored.
    if (code != -3 && code != -1) {
      return;
    }

    this$0.trackInfoError = message;
  }

  Audio230316$16(Audio230316 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
}
