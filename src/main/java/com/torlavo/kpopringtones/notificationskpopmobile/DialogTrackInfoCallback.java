package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills the track dialog fields from fetched info, then replaces dialog 3 with dialog 2.
 */
final class DialogTrackInfoCallback implements TrackInfoCallback {

    final Audio230295 audio;
    final AudioItem item;

    DialogTrackInfoCallback(Audio230295 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        audio.removeDialog(3);

        // set-up data for track information dialog

        audio.setItemBitmap();

        audio.trackTitle = item.title;
        // A null track blanks artist, album and genre, so no values from an earlier track remain.
        // The comment is always cleared.
        if (track != null) {

            audio.trackArtist = track.artist;
            audio.trackAlbum = track.album;
            audio.trackGenre = track.genre;

        }
        else {

            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";

        }
        audio.trackComment = "";
        audio.trackDetails = item.details;

        audio.setDuration();

        audio.trackInfoShown = true;

        audio.setUpPlayButtonState();
        audio.showDialog(2);

    }
    
}
