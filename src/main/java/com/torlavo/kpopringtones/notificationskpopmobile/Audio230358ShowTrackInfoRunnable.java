/*
 * Replaces dialog 3 with dialog 2 for one AudioItem when no metadata is available. It clears the
 * Audio230358 instance's task and pending item, takes the title and description from the item,
 * blanks the other track-info fields and sets trackInfoScrollY to 0.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog without metadata.
 */
final class Audio230358ShowTrackInfoRunnable implements Runnable {

    @Override
    public final void run() {

        outer.removeDialog(3);
        outer.trackInfoTask = null;

        outer.pendingItem = null;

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
    final Audio230358 outer;
    final AudioItem item;

    Audio230358ShowTrackInfoRunnable(final Audio230358 audio230358,
            final AudioItem audioItem) {
        outer = audio230358;
        item = audioItem;
    }
}
