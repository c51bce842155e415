package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Callback for a single track info request.
 */
final class Audio230333TrackCallback implements StreamMetadataTask.TrackCallback {
    final Audio230333 activity;
    final AudioItem item;

    Audio230333TrackCallback(Audio230333 audio, AudioItem ai) {
        activity = audio;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        // The received info is handed to the activity together with the item it was requested for.
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String filename, int status) {
        // Only these two failure statuses record the file.
        if (status != -3 && status != -1) {
            return;
        }
        // Each later failure with one of these statuses overwrites the recorded name; other
        // statuses leave it as it was.
        activity.lastBadHtml = filename;
    }
}
