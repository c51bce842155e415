package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track information of an audio item without any additional details.
 */
final class Audio230351ShowTrackInfoRunnable implements Runnable {
   final Audio230351 owner;
   final AudioItem audioItem;
   
   /**
    * Create an Audio230351ShowTrackInfoRunnable instance.
    * 
    * @param owner The associated Audio230351 instance.
    * @param audioItem The audio information.
    */
   Audio230351ShowTrackInfoRunnable(Audio230351 owner, AudioItem audioItem) {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.pendingItem = null;
      owner.trackInfoTitle = audioItem.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = audioItem.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
