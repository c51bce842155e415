/*
 * Sets the activity's track-info state for one AudioItem with no tag data: dialog 3 goes,
 * trackInfoTask and pendingItem are cleared, and every tag field becomes an empty string.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Runnable that shows dialog 2 with only the title and description of the item.
 */
final class Audio230304ShowTrackInfoRunnable implements Runnable {

    final Audio230304 activity;
    final AudioItem item;

    Audio230304ShowTrackInfoRunnable(Audio230304 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        // pendingItem is cleared before the fields are filled, whereas
        // Audio230304TrackInfoCallback clears it after.
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // Shown last, once all fields are set.
        this.activity.showDialog(2);
    }
}
