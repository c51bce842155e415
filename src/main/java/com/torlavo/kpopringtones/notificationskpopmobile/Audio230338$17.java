package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills the activity's track info fields and shows dialog 2 once the lookup returns.
 */
final class Audio230338$17 implements TrackInfoCallback {
    final Audio230338 activity;
    final AudioItem item;
    
    Audio230338$17(Audio230338 audio230338, AudioItem audioItem) {
       activity = audio230338;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio230338.stopTrackInfoRequest(activity);
        
        
        // All fields are set before updateTrackInfoText so the text is built from the new values.
        // A null trackInfo yields empty artist, album and year.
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
        Audio230338.updateTrackInfoText(activity);
        
        // Set before refreshControls so the controls reflect that track info is showing.
        activity.showingTrackInfo = true;
        Audio230338.refreshControls(activity);
        activity.showDialog(2);
    }
}
