/*
 * Relays a metadata download result to the activity's showTrackInfo together with the item
 * captured at construction, so the result is tied to the item that asked for it.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230316TrackCallback implements StreamMetadataTask.TrackCallback {
  final Audio230316 activity;

  final AudioItem item;

  @Override
  public void onTrackInfo(TrackInfo2 trackInfo) {
    activity.showTrackInfo(item, trackInfo);
  }

  @Override
  public void onError(String message, int code) {
    // Only codes -3 and -1 store the message. Every other status code is ignored.
    if (code != -3 && code != -1) {
      return;
    }

    activity.lastBadHtml = message;
  }

  Audio230316TrackCallback(Audio230316 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
}
