package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Runnable that shows dialog 2 with only the title and description of val$audio.
 */
final class Audio230304$18 implements Runnable {

    final /* synthetic */ Audio230304 this$0;
    final /* synthetic */ AudioItem val$audio;

    Audio230304$18(Audio230304 audio230303, AudioItem audioitem) {
        this.this$0 = audio230303;
        this.val$audio = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = val$audio.title;
        // The other fields are cleared so no values from an earlier track remain.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$audio.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
