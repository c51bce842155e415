package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230303$18 implements Runnable {

    final AudioItem item;
    final Audio230303 audio;

    Audio230303$18(final Audio230303 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same dialog sequence as a successful lookup, but without info. Every field except the item's
     * title and description is blank.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio230303.access$5100(this.audio);
        Audio230303.access$5300(this.audio);

        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio230303.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
