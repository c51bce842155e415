/*
 * Shows looked-up track info for one audio item: it removes dialog 3, clears the pending fetch and
 * current item, and fills the activity's info fields before showing dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230289TrackInfoCallback implements TrackInfoCallback {
    Audio230289TrackInfoCallback(Audio230289 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    final Audio230289 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        outer.fetchTask = null;
        outer.trackInfoTitle = this.audioItem.title;
        // A null result still shows the dialog, with the item's title and description and blank
        // artist, album and year.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.currentItem = null;
        outer.showDialog(2);
    }
}
