package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog without retrieved track info.
 */
final class Audio230333$18 implements Runnable {
    final Audio230333 activity;
    final AudioItem item;

    Audio230333$18(Audio230333 audio, AudioItem ai) {
        activity = audio;
        item = ai;
    }

    @Override
    public final void run() {
        // Gives the same dialog as without track info. Here access$5300 runs before trackInfoReady
        // is set.
        activity.removeDialog(3);
        Audio230333.access$5100(activity);
        Audio230333.access$5300(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio230333.access$4900(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
