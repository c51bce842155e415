package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230288$18 implements Runnable{
    final Audio230288 this$0;
    final AudioItem item;

    Audio230288$18(Audio230288 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingTrack = null;
        this$0.trackInfoTitle = this.item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.trackInfoScrollY = 0;
        // Set just before showDialog(2), as in the track-info path.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
