package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230324$18 implements Runnable {

    final Audio230324 this$0;

    Audio230324$18(Audio230324 audio230324, AudioItem audioItem) {
        this$0 = audio230324;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: dialog 2 shows only the title and description,
        // with the other fields blank.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
