/*
 * Called with the tags read for one item: closes dialog 3, clears infoTask, fills the track info
 * fields from the item and the tags, then shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230354TrackInfoCallback implements TrackInfoCallback {

    final Audio230354 activity;
    final AudioItem item;

    Audio230354TrackInfoCallback(Audio230354 audio230354, AudioItem audioitem) {
        activity = audio230354;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // With a null result artist, album and year become empty strings, and the dialog still
        // opens with title and description.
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // pendingTrack is cleared only after all fields are set.
        activity.pendingTrack = null;
        activity.showDialog(2);
    }
}
