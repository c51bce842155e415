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
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            // With no track info, the fields are set to empty strings so nothing left over from a
            // previous track is shown.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }

    final AudioItem item;
}
