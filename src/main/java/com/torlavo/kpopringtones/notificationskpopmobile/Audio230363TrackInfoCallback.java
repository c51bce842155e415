/*
 * Fills the outer screen's track-info fields from a lookup result, then replaces dialog 3 with
 * dialog 2. Title and description come from the item, while artist, album and year come from the
 * result when there is one.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230363TrackInfoCallback implements TrackInfoCallback {
    final Audio230363 outer;
    final AudioItem item;

    Audio230363TrackInfoCallback(
                final Audio230363 outer,
                final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo _ti) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings rather than null for artist,
        // album and year.
        if (_ti != null) {
            outer.trackInfoArtist = _ti.artist;
            outer.trackInfoAlbum = _ti.album;
            outer.trackInfoYear = _ti.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, so shoutcast text from an earlier display does not remain.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Cleared with infoTask, so the lookup counts as finished before the dialog opens.
        outer.pendingTrack = null;
        outer.showDialog(2);
    }
}
