/*
 * Turns a finished track-info lookup into dialog 2: removes dialog 3, clears the task and pending
 * item, and copies the item's title and description plus any fetched artist, album and year.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio230319 audio;
    final AudioItem item;

    AudioTrackInfoCallback(Audio230319 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.pendingItem = null;

        audio.showDialog(2);
    }
}
