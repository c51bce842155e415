package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Callback that fills the track-info fields from cover-art data for one AudioItem and shows dialog
 * 2.
 */
final class Audio230304$17 implements TrackInfoCallback {

    final /* synthetic */ Audio230304 this$0;
    final /* synthetic */ AudioItem val$audio;

    Audio230304$17(Audio230304 audio230303, AudioItem audioitem) {
        this.this$0 = audio230303;
        this.val$audio = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo coverartlite) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = val$audio.title;
        if (coverartlite != null) {
            this.this$0.trackInfoArtist = coverartlite.artist;
            this.this$0.trackInfoAlbum = coverartlite.album;
            this.this$0.trackInfoYear = coverartlite.year;
        } else {
            // Without cover-art data the fields are cleared, so no values from an earlier track
            // appear.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$audio.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before the pending item is cleared and dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
