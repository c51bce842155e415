package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230354$18 implements Runnable {

    final Audio230354 this$0;
    final AudioItem val$item;

    Audio230354$18(Audio230354 audio230354, AudioItem audioitem) {
        this$0 = audio230354;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingTrack = null;
        // Same outcome as a null track result: only the title and description from the item are
        // kept, and everything else is blank.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // showingTrackInfo is set before the dialog is shown, as in the callback path.
        this$0.showDialog(2);
    }
}
