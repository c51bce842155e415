/*
 * Handles a finished tag lookup for one item on Audio230288: clears dialog 3 and infoTask, copies
 * the item's title and description and the looked-up artist, album and year into the activity,
 * then shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230288TrackInfoCallback implements TrackInfoCallback{
    final Audio230288 activity;
    final AudioItem item;

    Audio230288TrackInfoCallback(Audio230288 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo2) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = this.item.title;
        // A null TrackInfo empties the three tag fields instead of leaving an earlier track's
        // values.
        if (trackInfo2 != null) {
            activity.trackInfoArtist = trackInfo2.artist;
            activity.trackInfoAlbum = trackInfo2.album;
            activity.trackInfoYear = trackInfo2.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrack = null;
        activity.showDialog(2);
    }
}
