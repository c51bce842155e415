/*
 * Passes stream metadata results for one AudioItem to Audio230296. Track info goes to
 * showTrackInfo, and an error with code -3 or -1 records the failing URL in lastErrorUrl.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230296TrackCallback
        implements StreamMetadataTask.TrackCallback {

    Audio230296TrackCallback(Audio230296 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        switch(code) {
            case -3:
            case -1:
                // Remember the URL that could not be read
                this.activity.lastErrorUrl= url;
                return;
            // Any other error code is ignored.
            default:
                return;
        }
    }

    final Audio230296 activity;
    final AudioItem item;

}
