/*
 * When a TrackInfoTask finishes, fills the Audio230358 instance's track-info fields from the item
 * and the returned tags. It then removes dialog 3, clears the task and the pending item, and shows
 * dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230358TrackInfoListener implements TrackInfoTask.Listener {

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {

        outer.removeDialog(3);
        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;

        // A null result still opens the dialog, showing only the item's title and description with
        // blank artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;

        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Always cleared, because the tags supply no value for it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.pendingItem = null;
        // Show the track info.
        outer.showDialog(2);
    }
    final Audio230358 outer;
    final AudioItem item;

    Audio230358TrackInfoListener(final Audio230358 audio230358,
            final AudioItem audioItem) {
        outer = audio230358;
        item = audioItem;
    }
}
