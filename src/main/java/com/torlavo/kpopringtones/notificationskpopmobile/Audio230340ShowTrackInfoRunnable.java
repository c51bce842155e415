/*
 * Fallback that opens dialog 2 for an item when no fetched details exist, after dropping the
 * activity's task and pending item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230340ShowTrackInfoRunnable implements Runnable {
    final Audio230340 activity;
    final AudioItem item;

    Audio230340ShowTrackInfoRunnable(Audio230340 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 without fetched details: only the item's title and description, with the
     * other fields empty.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Both the task and the pending item are cleared, so the activity keeps no reference to a
        // lookup once dialog 2 opens.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";

        this.activity.trackInfoDescription = this.item.description;
        // The scroll resets to the top so the new text does not open at an offset left from an
        // earlier display.
        this.activity.trackInfoScrollY = 0;

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
