/*
 * Applies a finished track-info lookup for one AudioItem to the owning Audio230341. It removes
 * dialog 3, clears infoTask and pendingItem, and fills the trackInfo fields. The title and
 * description always come from the item, while artist, album and year become empty strings when no
 * info arrived. It then resets the scroll position to the top and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230341TrackInfoCallback implements TrackInfoCallback
{
    final Audio230341 owner;
    final AudioItem item;

    Audio230341TrackInfoCallback(Audio230341 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
