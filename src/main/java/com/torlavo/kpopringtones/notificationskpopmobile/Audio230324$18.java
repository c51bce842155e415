package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230324$18 implements Runnable {

    final Audio230324 this$0;

    Audio230324$18(Audio230324 audio230324, AudioItem audioItem) {
        this$0 = audio230324;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: dialog 2 shows only the title and file name,
        // with the other fields blank.
        this$0.removeDialog(3);
        Audio230324.access$5100(this$0);
        Audio230324.access$5300(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoDescription = "";
        this$0.infoFileName = item.fileName;
        Audio230324.access$4900(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
