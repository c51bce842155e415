/*
 * Passes stream metadata results for one audio item back to its activity: track info goes to
 * showTrackInfo, and certain errors keep the returned HTML.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230329TrackCallback implements StreamMetadataTask.TrackCallback {
    final Audio230329 activity;
    final AudioItem item;

    Audio230329TrackCallback(Audio230329 audio230329, AudioItem audioItem) {
        this.activity = audio230329;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only codes -3 and -1 store the HTML; other error codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = badHtml;
        }
    }
}
