package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills the activity's track info fields and shows dialog 2 once the lookup returns.
 */
final class Audio230338TrackInfoListener implements TrackInfoTask.Listener {
    final Audio230338 activity;
    final AudioItem item;
    
    Audio230338TrackInfoListener(Audio230338 audio230338, AudioItem audioItem) {
       activity = audio230338;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        
        
        // All fields are set before the scroll offset is reset and the dialog is shown. A null
        // trackInfo yields empty artist, album and year.
        activity.trackInfoTitle = item.title;
        if(trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, because this result carries no stream value for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        
        // Set before the pending item is cleared and the dialog is shown.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
