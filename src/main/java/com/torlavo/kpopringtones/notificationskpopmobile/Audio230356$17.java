package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills in the track info fields and shows the track info dialog.
 */
final class Audio230356$17 implements TrackInfoCallback {
  final Audio230356 this$0;
  
  final AudioItem val$item;
  
  Audio230356$17(Audio230356 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.trackInfoTask = null;
    
    this$0.trackInfoTitle = val$item.title;
 // Null info clears artist, album and year so values from a previously shown item don't carry
 // over.
 if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;

    this$0.trackInfoScrollY = 0;
    
    this$0.showingTrackInfo = true;
    
    this$0.pendingItem = null;
    
    this$0.showDialog(2);
  }
}
