package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230324$17 implements TrackInfoCallback {

    final Audio230324 this$0;

    Audio230324$17(Audio230324 audio230324, AudioItem audioItem) {
        this$0 = audio230324;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Closes dialog 3, fills the info fields from the track and then opens dialog 2.
        this$0.removeDialog(3);
        Audio230324.access$5100(this$0);
        this$0.infoTitle = item.title;
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            // With no track info, the fields are set to empty strings so nothing left over from a
            // previous track is shown.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoDescription = "";
        this$0.infoFileName = item.fileName;
        Audio230324.access$4900(this$0);
        // The flag is set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        Audio230324.access$5300(this$0);
        this$0.showDialog(2);
    }

    final AudioItem item;
}
