package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog without retrieved track info.
 */
final class Audio230333ShowTrackInfoRunnable implements Runnable {
    final Audio230333 activity;
    final AudioItem item;

    Audio230333ShowTrackInfoRunnable(Audio230333 audio, AudioItem ai) {
        activity = audio;
        item = ai;
    }

    @Override
    public final void run() {
        // Gives the same dialog as without track info. Here the pending item is cleared before
        // showingTrackInfo is set.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
