package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Forwards stream metadata results for one item to the owning Audio230288.
 */
final class Audio230288TrackCallback implements StreamMetadataTask.TrackCallback {
    final Audio230288 activity;
    final AudioItem item;

    Audio230288TrackCallback(Audio230288 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String message, int n) {
        // Only codes -3 and -1 store the message in lastBadHtml. Every other code is dropped.
        switch (n) {
            case -3: 
            case -1: {
                activity.lastBadHtml = message;
            }

            default : {
                return;
            }
        }
    }

}
