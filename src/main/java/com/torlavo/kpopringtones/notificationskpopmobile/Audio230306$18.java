package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Same fill as the loaded callback, but with no track info: only title and description come from
 * the item.
 */
final class Audio230306$18 implements Runnable {
    Audio230306$18( Audio230306 paramAudio, AudioItem paramAudioItem ) {
        audio = paramAudio;
        item = paramAudioItem;
    }

    final Audio230306 audio;
    final AudioItem item;

    @Override
    public final void run() {
    
        audio.removeDialog( 3 );
        Audio230306.resetTrackInfo( audio );
        // Views are refreshed right after the reset, before the fields are filled again.
        Audio230306.refreshTrackInfoViews( audio );
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio230306.updateTrackInfoFields( audio );
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
