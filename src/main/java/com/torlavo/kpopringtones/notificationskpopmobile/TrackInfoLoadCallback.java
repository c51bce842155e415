package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Called when remote track information is loaded.
 */
final class TrackInfoLoadCallback implements StreamMetadataTask.TrackCallback {
   /**
    * Holds the owner strongly, so the activity stays reachable for as long as this callback is.
    */
   final Audio230351 owner;
   final AudioItem audioItem;
   
   /**
    * Create a TrackInfoLoadCallback instance.
    * 
    * @param owner The associated Audio230351 instance.
    * @param audioItem The audio item.
    */
   TrackInfoLoadCallback(Audio230351 owner, AudioItem audioItem) {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo2 trackInfo) {
      owner.showTrackInfo(audioItem, trackInfo);
   }

   @Override
   public final void onError(String html, int errorCode) {
      // Only these error codes keep the returned HTML.
      switch (errorCode) {
         case -3:
         case -1:
            // Only codes -3 and -1 store the HTML on the owner. Other codes leave the previous
            // lastBadHtml untouched.
            owner.lastBadHtml = html;
            break;
      }
   }
}
