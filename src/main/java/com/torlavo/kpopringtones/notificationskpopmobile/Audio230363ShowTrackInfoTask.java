/*
 * Shows track info built only from the audio item: it clears the outer screen's pending lookup
 * state, takes title and description from the item, empties the other fields, resets the scroll,
 * and replaces dialog 3 with dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230363ShowTrackInfoTask implements Runnable {
    final Audio230363 outer;
    final AudioItem item;

    Audio230363ShowTrackInfoTask(final Audio230363 outer,
                                 final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingTrack = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
