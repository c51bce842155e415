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
        owner.stopTrackInfoProgress();
        owner.trackTitle = item.title;
        
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;    // fill variables up with retrieved info
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            // Blanked rather than left alone, so details from an earlier track are not shown for
            // this one.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        
        owner.trackComment = "";
        owner.trackDescription = item.description;
        // The fields above must be set first, since the dialog is refreshed from them.
        // showDialog() comes last.
        owner.updateTrackInfoDialog();
        owner.trackInfoShown = true;
        owner.resetTrackInfoRequest();
        owner.showDialog(2);
    }
}
