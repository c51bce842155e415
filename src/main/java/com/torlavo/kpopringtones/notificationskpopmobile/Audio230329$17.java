package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230329$17 implements TrackInfoCallback {
    final /* synthetic */ Audio230329 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio230329$17(Audio230329 audio230329, AudioItem audioItem) {
        this.this$0 = audio230329;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Artist, album and year are cleared when trackInfo is null so nothing from an earlier
        // track remains. Title and description always come from the item, and fields are set
        // before showDialog(2) uses them.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
