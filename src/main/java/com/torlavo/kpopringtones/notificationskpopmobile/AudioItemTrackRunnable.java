/*
 * Shows dialog 2 for one AudioItem using only its title and uri. Before that it removes dialog 3,
 * drops the pending track info task and item, and empties the artist, album, year and shoutcast
 * fields.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioItemTrackRunnable implements Runnable {

    final Audio230334 audio;
    final AudioItem item;

    AudioItemTrackRunnable(Audio230334 audiotracks, AudioItem audioitem) {

        audio = audiotracks;
        item = audioitem;
    }

    @Override
    public final void run() {

        audio.removeDialog(3); // in case it's showing

        audio.trackInfoTask = null;
        audio.pendingItem = null;

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.uri;
        audio.trackInfoScrollY = 0;

        // The flag is set before showDialog(2) so that it is already true when the dialog is
        // shown.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
