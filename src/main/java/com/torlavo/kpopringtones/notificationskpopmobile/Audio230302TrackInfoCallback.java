/*
 * Receives looked-up track info and shows it: it removes dialog 3, clears the pending task, copies
 * artist, album and year from the result, takes the title and description from the item, resets
 * the scroll position, and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

// Fills the track info fields from the looked-up info and shows the track info dialog.

final class Audio230302TrackInfoCallback
    implements TrackInfoCallback
{
    final Audio230302 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the artist, album and year left blank and the
        // item's own title and description filled in.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }

    Audio230302TrackInfoCallback (Audio230302 audio230302, AudioItem audioitem)
    {
        owner = audio230302;
        item = audioitem;
    }

}
