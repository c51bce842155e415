package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Passes loaded track info on to the activity. Error HTML is kept only for some error codes.
 */
final class Audio230346TrackCallback implements StreamMetadataTask.TrackCallback {
   final Audio230346 audio;
   final AudioItem item;

   Audio230346TrackCallback(Audio230346 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      this.audio.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only these two codes store the HTML; any other error leaves lastBadHtml as it was.
      if (errorCode == -3 || errorCode == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
