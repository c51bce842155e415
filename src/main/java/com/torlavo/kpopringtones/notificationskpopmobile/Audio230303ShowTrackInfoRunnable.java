/*
 * Shows the track-info dialog for an AudioItem using only the item's own title and description. It
 * removes dialog 3, clears Audio230303's pending-lookup fields, blanks the artist, album, year and
 * Shoutcast fields, resets the scroll and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230303ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio230303 audio;

    Audio230303ShowTrackInfoRunnable(final Audio230303 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.gettingTrackInfoItem = null;

        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
