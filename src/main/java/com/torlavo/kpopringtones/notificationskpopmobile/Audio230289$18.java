package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fallback that opens dialog 2 with only the item's title and description; every other track field
 * is left blank.
 */
final class Audio230289$18 implements Runnable {
    Audio230289$18(Audio230289 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    final Audio230289 outer;
    final AudioItem audioItem;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio230289.access$5100(this.outer);
        Audio230289.access$5300(this.outer);
        outer.trackInfoTitle = this.audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.audioItem.description;
        Audio230289.access$4900(this.outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
