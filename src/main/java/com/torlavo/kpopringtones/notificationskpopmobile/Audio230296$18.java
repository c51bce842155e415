package com.torlavo.kpopringtones.notificationskpopmobile;

final class ShowTrackRunnable
        implements Runnable {

    ShowTrackRunnable(Audio230296 activity, AudioItem item) {
        this.activity= activity;
        this.item= item;
    }

    @Override
    public final void run() {
        // Same display as a successful lookup but with no metadata: artist, album and year stay
        // empty.
        activity.removeDialog(3);
        Audio230296.resetTrackInfoState(activity);
        Audio230296.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle= item.title;
        activity.trackInfoAlbum= activity.trackInfoArtist= activity.trackInfoYear= "";
        activity.trackInfoShoutcast= "";
        activity.trackInfoDescription= item.description;
        Audio230296.updateTrackInfoText(activity);
        activity.showingTrackInfo= true;
        activity.showDialog(2);
    }

    final Audio230296 activity;
    final AudioItem item;

}
