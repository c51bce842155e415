package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230288$17 implements TrackInfoCallback{
    final Audio230288 this$0;
    final AudioItem item;

    Audio230288$17(Audio230288 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo2) {
        // Handles the track info for one item. A null result still shows dialog 2, with empty
        // fields.
        this$0.removeDialog(3);
        Audio230288.access$5100(this$0);
        this$0.infoTitle = this.item.title;
        if (trackInfo2 != null) {
            this$0.infoArtist = trackInfo2.artist;
            this$0.infoAlbum = trackInfo2.album;
            this$0.infoYear = trackInfo2.year;
        } else {
            // Empty strings, not null, so the dialog always has text to show.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = this.item.path;
        Audio230288.access$4900(this$0);
        // Set before showDialog(2) and after every info field is filled.
        this$0.infoDialogPending = true;
        Audio230288.access$5300(this$0);
        this$0.showDialog(2);
    }
}
