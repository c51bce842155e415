package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Callback that fills the track-info fields from cover-art data for one AudioItem and shows dialog
 * 2.
 */
final class Audio230304$17 implements CoverArtLiteCallback {

    final /* synthetic */ Audio230304 this$0;
    final /* synthetic */ AudioItem val$audio;

    Audio230304$17(Audio230304 audio230303, AudioItem audioitem) {
        this.this$0 = audio230303;
        this.val$audio = audioitem;
    }

    @Override
    public final void onTrackInfoReady(CoverArtLite coverartlite) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio230304.access$5100(this.this$0);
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
        Audio230304.access$4900(this.this$0);
        // The flag is set before access$5300 and showDialog(2).
        this.this$0.showingTrackInfo = true;
        Audio230304.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
