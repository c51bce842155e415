/*
 * Opens dialog 2 for an item with no track data: title and description come from the item and the
 * other fields are blanked, so nothing from an earlier track remains. infoTask and pendingTrack
 * are cleared first, ending the lookup.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230288ShowTrackInfoRunnable implements Runnable{
    final Audio230288 activity;
    final AudioItem item;

    Audio230288ShowTrackInfoRunnable(Audio230288 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingTrack = null;
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        // Set just before showDialog(2), as in the track-info path.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
