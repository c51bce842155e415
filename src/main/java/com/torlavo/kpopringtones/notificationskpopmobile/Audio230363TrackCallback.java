/*
 * Passes stream metadata results on to the outer screen: a result goes to showTrackInfo together
 * with the item, and an error may keep its HTML.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230363TrackCallback implements StreamMetadataTask.TrackCallback {
    final Audio230363 outer;
    final AudioItem item;

    Audio230363TrackCallback(
                    final Audio230363 outer,
                    final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti2) {
        outer.showTrackInfo(item, ti2);
    }

    @Override
    public final void onError(String html, int rc) {
        // Only codes -3 and -1 keep the HTML; any other code is dropped and lastBadHtml keeps its
        // earlier value.
        switch (rc) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            default:
        }
    }
}
