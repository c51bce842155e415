/*
 * Opens the track info dialog for an item with no fetched metadata, after removing dialog 3 and
 * clearing the screen's info task and pending item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230305ShowTrackInfoRunnable implements Runnable {
    final Audio230305 audio;
    final AudioItem item;

    Audio230305ShowTrackInfoRunnable(Audio230305 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Blanked rather than left as is, so no values from an earlier track appear.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
