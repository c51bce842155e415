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
        // blank. Fields are set before the dialog's scroll offset is reset and it is shown.
        owner.removeDialog(3);
        owner.loadTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
