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

        audio.infoTask = null;

        audio.trackInfoTitle = item.title;
        // A null track blanks artist, album and year, so no values from an earlier track remain.
        // The comment is always cleared.
        if (track != null) {

            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;

        }
        else {

            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";

        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.pendingTrack = null;
        audio.showDialog(2);

    }
    
}
