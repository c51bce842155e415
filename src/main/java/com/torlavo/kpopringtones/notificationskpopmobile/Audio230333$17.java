package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the track info dialog once the track info has been retrieved.
 */
final class Audio230333$17 implements TrackInfoCallback {
    final Audio230333 activity;
    final AudioItem item;

    Audio230333$17(Audio230333 audio, AudioItem ai) {
        activity = audio;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo t) {
        // Dialog 3 is closed first, and dialog 2 is shown only after every info field is set.
        activity.removeDialog(3);
        Audio230333.access$5100(activity);
        activity.infoTitle = item.title;
        if (t != null) {
            activity.infoArtist = t.artist;
            activity.infoAlbum = t.album;
            activity.infoYear = t.year;
        } else {
            // With no track info, the dialog still shows, using empty strings rather than nulls.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio230333.access$4900(activity);
        // Set before access$5300 runs and before dialog 2 is shown.
        activity.trackInfoReady = true;
        Audio230333.access$5300(activity);

        activity.showDialog(2);
    }
}
