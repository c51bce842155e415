/*
 * Adapter for track-info lookups on one item. A result is handed to the activity's
 * showTrackInfoDialog together with that item. An error stores its URL in lastFailedUrl only for
 * response codes -1 and -3, and any other code is ignored.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230338TrackCallback implements StreamMetadataTask.TrackCallback, TrackInfoTask.Listener {
    final Audio230338 activity;
    final AudioItem item;
    
    Audio230338TrackCallback(Audio230338 audio230338, AudioItem audioItem) {
       activity = audio230338;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        activity.showTrackInfoDialog(item, trackInfo);
    }
    
    @Override
    public final void onError(String url, int responseCode) {
        if(responseCode == -1 || responseCode == -3) {
          activity.lastFailedUrl = url;
        }
    }
}
