package com.torlavo.kpopringtones.notificationskpopmobile;

/*  Pops up the track info dialog without any retrieved track info.
*/
final class ShowTrackDialogRunnable implements Runnable {
    private final Audio230323 owner;
    private final AudioItem item;
    
    ShowTrackDialogRunnable(Audio230323 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same sequence as TrackInfoCallbackAdapter.onTrackInfo() with every retrieved field
        // blank. Fields are set before the dialog is updated and shown.
        owner.removeDialog(3);
        owner.stopTrackInfoProgress();
        owner.resetTrackInfoRequest();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfoDialog();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
