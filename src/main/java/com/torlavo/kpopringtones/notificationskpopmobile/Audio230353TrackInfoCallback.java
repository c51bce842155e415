/*
 * Handles a finished track info lookup for item. It clears the running task, copies artist, album
 * and year into audio, takes the title and description from the item, and then swaps dialog 3 for
 * dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230353TrackInfoCallback
    implements TrackInfoCallback
{
    final AudioItem item;
    final Audio230353 audio;
    Audio230353TrackInfoCallback(Audio230353 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the three lookup fields set to empty strings.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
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
