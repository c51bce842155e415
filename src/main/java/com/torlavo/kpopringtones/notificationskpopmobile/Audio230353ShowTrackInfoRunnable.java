/*
 * Fills the track info fields of audio from the AudioItem alone, clears the pending lookup state,
 * and swaps dialog 3 for dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230353ShowTrackInfoRunnable implements Runnable
{
    final Audio230353 audio;
    final AudioItem item;
    Audio230353ShowTrackInfoRunnable(Audio230353 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingTrack = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and stream fields are blanked so nothing from an earlier track
        // carries over.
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
