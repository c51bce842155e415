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
        Audio230288.access$5100(this$0);
        Audio230288.access$5300(this$0);
        this$0.infoTitle = this.item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = this.item.path;
        Audio230288.access$4900(this$0);
        // Set just before showDialog(2), as in the track-info path.
        this$0.infoDialogPending = true;
        this$0.showDialog(2);
    }
}
