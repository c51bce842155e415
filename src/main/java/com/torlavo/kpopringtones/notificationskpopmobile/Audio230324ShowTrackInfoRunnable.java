package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230324ShowTrackInfoRunnable implements Runnable {

    final Audio230324 activity;

    Audio230324ShowTrackInfoRunnable(Audio230324 audio230324, AudioItem audioItem) {
        activity = audio230324;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: dialog 2 shows only the title and description,
        // with the other fields blank.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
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

    final AudioItem item;
}
