/*
 * Receives stream metadata for one item and passes it to Audio230286.showTrackInfo. On error it
 * stores the received html in lastBadHtml for codes -3 or -1 and ignores every other code.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230286TrackCallback
  implements StreamMetadataTask.TrackCallback
{
  final Audio230286 audio;
  final AudioItem item;

  Audio230286TrackCallback(Audio230286 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    this.audio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // only error codes -3 and -1 keep the received content
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }
}
