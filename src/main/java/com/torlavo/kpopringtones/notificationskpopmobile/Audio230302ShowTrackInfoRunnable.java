/*
 * Opens the track info dialog for an item without looked-up details: it removes dialog 3, clears
 * the pending task and track, takes the title and description from the item, blanks the artist,
 * album, year and shoutcast fields, resets the scroll position, and then shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230302ShowTrackInfoRunnable
    implements Runnable
{
    final Audio230302 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrack = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio230302ShowTrackInfoRunnable (Audio230302 audio230302, AudioItem audioitem)
    {
        owner = audio230302;
        item = audioitem;
    }

}
