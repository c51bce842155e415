/*
 * Receives a StreamMetadataTask result for one AudioItem and passes the track info on to
 * Audio230303.showTrackInfo.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230303TrackCallback implements StreamMetadataTask.TrackCallback {

    final AudioItem item;
    final Audio230303 audio;

    Audio230303TrackCallback(final Audio230303 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored, and
        // no dialog changes.
        switch (code) {
        case -3:
        case -1:
            this.audio.lastBadHtml = html;
            break;

        default:
            break;
        }
    }
}
