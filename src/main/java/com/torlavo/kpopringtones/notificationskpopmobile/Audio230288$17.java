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
        this$0.infoTask = null;
        this$0.trackInfoTitle = this.item.title;
        if (trackInfo2 != null) {
            this$0.trackInfoArtist = trackInfo2.artist;
            this$0.trackInfoAlbum = trackInfo2.album;
            this$0.trackInfoYear = trackInfo2.year;
        } else {
            // Empty strings, not null, so the dialog always has text to show.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2) and after every info field is filled.
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }
}
