/*
 * Fills the track-info fields with only the item's own title and description, clearing every
 * fetched field, after removing dialog 3 and dropping the pending lookup, then opens dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioFallbackRunnable implements Runnable {
    final Audio230319 audio;
    final AudioItem item;

    AudioFallbackRunnable(Audio230319 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.trackInfoTask = null;
        audio.pendingItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The scroll is reset so dialog 2 opens at the top.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
