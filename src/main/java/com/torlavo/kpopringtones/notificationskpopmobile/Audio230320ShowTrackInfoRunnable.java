/*
 * Shows the track-info dialog for the captured item without fetched metadata: title and
 * description come from the item, artist, album, year and shoutcast become empty strings, and
 * dialog 2 replaces dialog 3.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230320ShowTrackInfoRunnable implements Runnable {
    final Audio230320 audio;
    final AudioItem item;

    Audio230320ShowTrackInfoRunnable(Audio230320 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        // The scroll position starts at 0 for each item shown.
        this.audio.infoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
