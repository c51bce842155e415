package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Used to indicate when track information is ready.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
   final Audio230351 owner;
   final AudioItem audioItem;
   
   /**
    * Creates a new TrackInfoReadyCallback instance.
    * 
    * @param owner The owner Audio230351 instance.
    * @param audioItem The associated audio item.
    */
   TrackInfoReadyCallback(Audio230351 owner, AudioItem audioItem) {
      this.owner = owner;
      this.audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before dialog 2 is filled and shown. Both ids must match those used by
      // the owner.
      owner.removeDialog(3);
      owner.trackInfoTask = null;
      owner.trackInfoTitle = audioItem.title;
      // A null trackInfo still shows the dialog, with empty artist, album and year next to the
      // item's title and description.
      if (trackInfo != null) {
         owner.trackInfoArtist = trackInfo.artist;
         owner.trackInfoAlbum = trackInfo.album;
         owner.trackInfoYear = trackInfo.year;
      } else {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = audioItem.description;
      owner.trackInfoScrollY = 0;
      owner.showingTrackInfo = true;
      owner.pendingItem = null;
      owner.showDialog(2);
   }
}
