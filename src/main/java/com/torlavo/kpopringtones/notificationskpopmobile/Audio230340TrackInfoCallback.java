/*
 * Fills the Audio230340 activity's track-info fields from a lookup result plus the item's own
 * title and description, then clears the pending task and item and swaps dialog 3 for dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230340TrackInfoCallback implements TrackInfoCallback {
    final Audio230340 activity;
    final AudioItem item;

    Audio230340TrackInfoCallback(Audio230340 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo theResult) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;

        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so no earlier
        // track's values remain.
        if (theResult != null) {
            this.activity.trackInfoArtist = theResult.artist;
            this.activity.trackInfoAlbum = theResult.album;
            this.activity.trackInfoYear = theResult.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        // Resets the saved scroll offset for the new track.
        this.activity.trackInfoScrollY = 0;

        this.activity.showingTrackInfo = true;
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
