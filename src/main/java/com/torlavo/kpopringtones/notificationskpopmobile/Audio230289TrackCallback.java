/*
 * Passes stream metadata for one audio item to the activity's showTrackInfo. On error it keeps the
 * returned HTML in lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230289TrackCallback implements StreamMetadataTask.TrackCallback {
    Audio230289TrackCallback(Audio230289 activity, AudioItem audioItem) {
        this.outer = activity;
        this.audioItem = audioItem;
    }

    final Audio230289 outer;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.outer.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            outer.lastBadHtml = html;
        }
    }
}
