package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Callback that fills the track-info fields from the looked-up tags of one AudioItem and shows
 * dialog 2.
 */
final class Audio230304TrackInfoCallback implements TrackInfoCallback {

    final Audio230304 activity;
    final AudioItem item;

    Audio230304TrackInfoCallback(Audio230304 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            // Without tags the fields are cleared, so no values from an earlier track appear.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is set before the pending item is cleared and dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
