/*
 * Runnable that opens the track info dialog for an item when no metadata is available, clearing
 * the loading task and pending item first.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230296ShowTrackInfoRunnable
        implements Runnable {

    Audio230296ShowTrackInfoRunnable(Audio230296 activity, AudioItem item) {
        this.activity= activity;
        this.item= item;
    }

    @Override
    public final void run() {
        // Same display as a successful lookup but with no metadata: artist, album and year stay
        // empty.
        activity.removeDialog(3);
        // Cleared before dialog 2 opens, so the activity holds neither the finished lookup nor its
        // item.
        activity.loadingTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle= item.title;
        activity.trackInfoAlbum= activity.trackInfoArtist= activity.trackInfoYear= "";
        activity.trackInfoShoutcast= "";
        activity.trackInfoDescription= item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo= true;
        activity.showDialog(2);
    }

    final Audio230296 activity;
    final AudioItem item;

}
