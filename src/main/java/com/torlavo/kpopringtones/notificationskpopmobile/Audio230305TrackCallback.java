/*
 * Forwards metadata results for one audio item to its Audio230305 owner: track info goes to
 * showTrackInfo, and for error codes -3 and -1 the returned HTML is kept in lastBadHtml, while
 * other codes are ignored.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230305TrackCallback implements StreamMetadataTask.TrackCallback {
    final Audio230305 audio;
    final AudioItem item;

    Audio230305TrackCallback(Audio230305 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.audio.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3) {
            this.audio.lastBadHtml = html;
        } else if (errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
