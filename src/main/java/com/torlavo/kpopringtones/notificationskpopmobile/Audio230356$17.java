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
    Audio230356.access$5100(this$0);
    
    this$0.infoTitle = val$item.title;
 // Null info clears artist, album and genre so values from a previously shown item don't carry
 // over.
 if (info != null) {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoGenre = info.genre;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;

    Audio230356.access$4900(this$0);
    
    this$0.infoDialogPending = true;
    
    Audio230356.access$5300(this$0);
    
    this$0.showDialog(2);
  }
}
