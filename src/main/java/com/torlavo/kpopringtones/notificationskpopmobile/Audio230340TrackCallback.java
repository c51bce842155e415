/*
 * Routes a metadata lookup's outcome for one AudioItem back to its Audio230340 activity, showing
 * the result or keeping certain error messages.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230340TrackCallback implements StreamMetadataTask.TrackCallback {
    final Audio230340 activity;
    final AudioItem item;

    Audio230340TrackCallback(Audio230340 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 theResult) {
        this.activity.showTrackInfo(this.item, theResult);
    }

    @Override
    public final void onError(String theError, int theErrorCode) {
        // Codes -3 and -1 keep the message; other codes are ignored.
        if ((theErrorCode == -3) || (theErrorCode == -1))
            this.activity.lastBadHtml = theError;
    }
}
