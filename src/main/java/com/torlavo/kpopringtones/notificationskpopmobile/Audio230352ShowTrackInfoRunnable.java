/*
 * Runs when an item's lookup yields no details: it closes dialog 3, drops the outer activity's
 * lookup task and pending item, and fills the track-info fields before opening dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is
 * empty.
 */
final class Audio230352ShowTrackInfoRunnable implements Runnable
{
    Audio230352ShowTrackInfoRunnable(Audio230352 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Resetting the offset keeps a scroll position from an earlier item from being reused.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio230352 outer;
    final AudioItem item;
}
