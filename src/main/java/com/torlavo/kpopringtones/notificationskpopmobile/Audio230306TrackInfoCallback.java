/*
 * Fills Audio230306's track info fields from a TrackInfo lookup for the captured item and shows
 * dialog 2 in place of dialog 3; the title and description always come from the item, not from the
 * lookup.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230306TrackInfoCallback implements TrackInfoCallback {
    Audio230306TrackInfoCallback( Audio230306 paramAudio, AudioItem paramAudioItem ) {
        audio = paramAudio;
        item = paramAudioItem;
    }

    final Audio230306 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo( TrackInfo paramTrackInfo ) {

        audio.removeDialog( 3 );
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;

        // A null result still opens the dialog, only with artist, album and year blank.
        if( paramTrackInfo != null ) {
            audio.trackInfoArtist = paramTrackInfo.artist;
            audio.trackInfoAlbum = paramTrackInfo.album;
            audio.trackInfoYear = paramTrackInfo.year;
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

        // pendingItem is cleared only after all fields are set, just before the dialog is shown.
        audio.pendingItem = null;

        audio.showDialog( 2 );
    }
}
