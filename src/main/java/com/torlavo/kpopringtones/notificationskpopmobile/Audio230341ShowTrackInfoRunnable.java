/*
 * Opens dialog 2 for an item with no fetched tags: title and description come from the item, while
 * artist, album, year and shoutcast are set empty.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230341ShowTrackInfoRunnable implements Runnable
{
    final Audio230341 owner;
    final AudioItem item;

    Audio230341ShowTrackInfoRunnable(Audio230341 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // These are emptied so that values from an earlier track do not appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
