/*
 * Resets Audio230306's track info to the item's title and description, blanks artist, album, year
 * and shoutcast, clears the metadata task and pending item, and swaps dialog 3 for dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230306ShowTrackInfoRunnable implements Runnable {
    Audio230306ShowTrackInfoRunnable( Audio230306 paramAudio, AudioItem paramAudioItem ) {
        audio = paramAudio;
        item = paramAudioItem;
    }

    final Audio230306 audio;
    final AudioItem item;

    @Override
    public final void run() {
    
        audio.removeDialog( 3 );
        audio.metadataTask = null;
        // The pending item is dropped right after the reset, before the fields are filled again.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position starts at 0 for each item shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
