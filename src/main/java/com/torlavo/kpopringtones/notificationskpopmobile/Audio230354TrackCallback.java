/*
 * Forwards stream-metadata results for one AudioItem to an Audio230354 activity, which shows the
 * track info and remembers certain error URLs.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230354TrackCallback implements StreamMetadataTask.TrackCallback {

    final Audio230354 activity;
    final AudioItem item;

    Audio230354TrackCallback(Audio230354 audio230354, AudioItem audioitem) {
        activity = audio230354;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -1 and -3 are recorded
        if (code != -3 && code != -1) {
            return;
        }
        // Only the latest such URL is kept, overwriting any earlier one.
        activity.lastBadHtml = url;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }
}
