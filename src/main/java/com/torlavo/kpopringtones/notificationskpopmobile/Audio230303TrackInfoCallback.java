/*
 * Fills Audio230303's track-info fields from a TrackInfo lookup for one AudioItem, then shows
 * dialog 2 after removing dialog 3 and clearing the pending task and item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230303TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio230303 audio;

    Audio230303TrackInfoCallback(final Audio230303 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog with artist, album and year blank. The title and
        // description always come from the item, and the Shoutcast field is always cleared.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.gettingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
