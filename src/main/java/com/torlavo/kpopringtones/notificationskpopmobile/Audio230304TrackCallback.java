/*
 * Relays stream metadata results for one audio item to an Audio230304 activity, passing track info
 * to showTrackInfo together with that item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230304TrackCallback implements StreamMetadataTask.TrackCallback {

    final Audio230304 activity;
    final AudioItem item;

    Audio230304TrackCallback(Audio230304 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        this.activity.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the message, storing it in lastBadHtml; any other code is
        // dropped.
        switch (i) {
            case -3: 
            case -1: 
                this.activity.lastBadHtml = s;
                break;
        }
    }
}
