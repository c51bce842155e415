/*
 * Closes dialog 3, clears the activity's pending fetch and current item, fills the track-info
 * fields from the audio item's title and description only, and blanks artist, album, year and
 * shoutcast before showing dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230289ShowTrackInfoRunnable implements Runnable {
    Audio230289ShowTrackInfoRunnable(Audio230289 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    final Audio230289 outer;
    final AudioItem audioItem;

    @Override
    public final void run() {
        outer.removeDialog(3);
        this.outer.fetchTask = null;
        this.outer.currentItem = null;
        outer.trackInfoTitle = this.audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
