package com.torlavo.kpopringtones.notificationskpopmobile;

/*  Receives info about an audio track that is about to be shown
    in the track info dialog, then shows the dialog.
*/
final class TrackInfoCallbackAdapter implements TrackInfoCallback {
    private final Audio230323 owner;
    private final AudioItem item;
    
    TrackInfoCallbackAdapter(Audio230323 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Removes the same dialog id that TrackInfoFailedRunnable removes, before dialog 2 is
        // shown.
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.trackInfoTitle = item.title;
        
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;    // fill variables up with retrieved info
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // Blanked rather than left alone, so details from an earlier track are not shown for
            // this one.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields above are set before the dialog's scroll offset is reset. showDialog() comes
        // last.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
