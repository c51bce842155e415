/*
 * Forwards stream-metadata results for one AudioItem to an Audio230324 activity. Track info is
 * passed to showTrackInfo together with the stored item, and error messages with certain codes are
 * kept in the activity's lastBadHtml.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230324TrackCallback implements StreamMetadataTask.TrackCallback {

    final Audio230324 activity;

    Audio230324TrackCallback(Audio230324 audio230324, AudioItem audioItem) {
        activity = audio230324;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            // Each matching error overwrites the previous message.
            activity.lastBadHtml = message;
            return;
        } else {
            return;
        }
    }

    final AudioItem item;
}
