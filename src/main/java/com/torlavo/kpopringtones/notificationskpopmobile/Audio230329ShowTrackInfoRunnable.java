/*
 * Fills the activity's track info fields from the item alone and shows dialog 2, for when no tags
 * are looked up: artist, album, year and shoutcast stay blank.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230329ShowTrackInfoRunnable implements Runnable {
    final Audio230329 activity;
    final AudioItem item;

    Audio230329ShowTrackInfoRunnable(Audio230329 audio230329, AudioItem audioItem) {
        this.activity = audio230329;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings, not null, overwrite whatever the previous item left behind.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // Set only after every field is filled.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
