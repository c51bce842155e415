package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills in the track info fields and shows the track info dialog.
 */
final class Audio230356TrackInfoCallback implements TrackInfoCallback {
  final Audio230356 activity;
  
  final AudioItem item;
  
  Audio230356TrackInfoCallback(Audio230356 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    activity.removeDialog(3);
    activity.trackInfoTask = null;
    
    activity.trackInfoTitle = item.title;
 // Null info clears artist, album and year so values from a previously shown item don't carry
 // over.
 if (info != null) {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;
    
    activity.showingTrackInfo = true;
    
    activity.pendingItem = null;
    
    activity.showDialog(2);
  }
}
