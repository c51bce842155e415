package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog once the track info has been retrieved.
 */
final class Audio230333TrackInfoCallback implements TrackInfoCallback {
    final Audio230333 activity;
    final AudioItem item;

    Audio230333TrackInfoCallback(Audio230333 audio, AudioItem ai) {
        activity = audio;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {
        // Dialog 3 is closed first, and dialog 2 is shown only after every info field is set.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if (t != null) {
            activity.trackInfoArtist = t.artist;
            activity.trackInfoAlbum = t.album;
            activity.trackInfoYear = t.year;
        } else {
            // With no track info, the dialog still shows, using empty strings rather than nulls.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set before the pending item is cleared and before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.gettingTrackInfoItem = null;

        activity.showDialog(2);
    }
}
