/*
 * When track info for an AudioItem arrives, clears the activity's loading task and dialog 3 and
 * takes the title and description from the item. Artist, album and year come from the result, or
 * are empty strings when it is null. It then shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230296TrackInfoCallback
        implements TrackInfoCallback {

    Audio230296TrackInfoCallback(Audio230296 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.loadingTask = null;
        this.activity.trackInfoTitle= this.item.title;
        if(trackInfo != null) {
            this.activity.trackInfoArtist= trackInfo.artist;
            this.activity.trackInfoAlbum= trackInfo.album;
            this.activity.trackInfoYear= trackInfo.year;
        } else {
            this.activity.trackInfoAlbum= this.activity.trackInfoArtist= this.activity.trackInfoYear= "";
        }
        this.activity.trackInfoShoutcast= "";
        this.activity.trackInfoDescription= this.item.description;
        // The scroll position restarts at the top for each newly shown track.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo= true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }

    final Audio230296 activity;
    final AudioItem item;

}
