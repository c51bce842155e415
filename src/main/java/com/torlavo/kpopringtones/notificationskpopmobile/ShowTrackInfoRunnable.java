package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Same dialog set-up as DialogTrackInfoCallback but without fetched info, so artist, album, genre
 * and comment are always blank.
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

        audio.setItemBitmap();
        audio.setUpPlayButtonState();

        // set-up data for track information dialog

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDetails = item.details;

        audio.setDuration();

        audio.trackInfoShown = true;

        audio.showDialog(2);

    }
    
}
