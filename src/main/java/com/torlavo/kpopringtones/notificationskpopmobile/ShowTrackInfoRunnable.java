package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Same dialog set-up as DialogTrackInfoCallback but without fetched info, so artist, album, year
 * and the stream text are always blank.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio230295 audio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Audio230295 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.infoTask = null;
        audio.pendingTrack = null;

        // set-up data for track information dialog

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.showDialog(2);

    }
    
}
