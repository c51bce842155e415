/*
 * Passes fetched stream track info on to the activity's track info display, and remembers the
 * filename when fetching fails with certain error codes.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class ShowTrackInfoCallback implements StreamMetadataTask.TrackCallback {
    
    final Audio230295 audio;

    final AudioItem item;
    
    ShowTrackInfoCallback(final Audio230295 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String filename, final int error) {
        // Only codes -1 and -3 record the filename in lastBadHtml; any other code is ignored.
        switch (error) {
        case -1:
        case -3:
            audio.lastBadHtml = filename;
            break;
        default:
        }
    }

}
