/*
 * Takes the tags read for one item, closes dialog 3, drops the finished task and shows dialog 2
 * with the item's title and description plus the artist, album and year from the tags.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230329TrackInfoCallback implements TrackInfoCallback {
    final Audio230329 activity;
    final AudioItem item;

    Audio230329TrackInfoCallback(Audio230329 audio230329, AudioItem audioItem) {
        this.activity = audio230329;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty instead of keeping the previous item's
        // values.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is blank on this path whatever the result.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
