/*
 * Shows dialog 2 for an item using only its title and description, after closing dialog 3 and
 * clearing infoTask and pendingTrack.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230354ShowTrackInfoRunnable implements Runnable {

    final Audio230354 activity;
    final AudioItem item;

    Audio230354ShowTrackInfoRunnable(Audio230354 audio230354, AudioItem audioitem) {
        activity = audio230354;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty so nothing from an earlier item
        // shows.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
