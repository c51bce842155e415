/*
 * Copies one AudioItem's title and description, and the artist, album and year of a finished tag
 * lookup, into Audio230324's track-info fields, then shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230324TrackInfoCallback implements TrackInfoCallback {

    final Audio230324 activity;

    Audio230324TrackInfoCallback(Audio230324 audio230324, AudioItem audioItem) {
        activity = audio230324;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // When the lookup gives null, the three tag fields are set to empty strings so an earlier
        // track's tags do not remain.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll offset restarts at 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }

    final AudioItem item;
}
