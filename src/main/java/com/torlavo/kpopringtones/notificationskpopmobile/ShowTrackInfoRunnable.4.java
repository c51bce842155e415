package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track information of an audio item without any additional details.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final Audio230351 owner;
   final AudioItem audioItem;
   
   /**
    * Create a ShowTrackInfoRunnable instance.
    * 
    * @param owner The associated Audio230351 instance.
    * @param audioItem The audio information.
    */
   ShowTrackInfoRunnable(Audio230351 owner, AudioItem audioItem) {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      owner.prepareTrackInfo();
      owner.handleTrackInfoDisplaying();
      owner.trackInfoTitle = audioItem.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = audioItem.description;
      owner.updateTrackInfoDialog();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
