package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the item's own title and description with artist, album, year and shoutcast cleared, so no
 * values from an earlier track are displayed.
 */
final class Audio230329$18 implements Runnable {
    final /* synthetic */ Audio230329 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio230329$18(Audio230329 audio230329, AudioItem audioItem) {
        this.this$0 = audio230329;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
