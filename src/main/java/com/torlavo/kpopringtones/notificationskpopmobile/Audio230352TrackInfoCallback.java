/*
 * Handles a finished track info lookup for one item. It removes dialog 3, clears trackInfoTask and
 * pendingTrackInfoItem, fills the outer object's trackInfo fields from the item and the result,
 * resets the scroll position and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230352TrackInfoCallback implements TrackInfoCallback
{
    Audio230352TrackInfoCallback(Audio230352 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 and the lookup are cleared before dialog 2 is shown.
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than keeping values from an earlier
        // item. The shoutcast field is blanked in both cases.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
    }

    final Audio230352 outer;
    final AudioItem item;
}
