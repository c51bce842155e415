package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230354$17 implements TrackInfoCallback {

    final Audio230354 this$0;
    final AudioItem val$item;

    Audio230354$17(Audio230354 audio230354, AudioItem audioitem) {
        this$0 = audio230354;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown. Title and description always come from the item.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // All fields are filled in before showDialog(2), so the dialog is built from the values
        // for this item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }
}
