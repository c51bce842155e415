/*
 * Passes a StreamMetadataTask's callbacks on to an Audio230320 for one AudioItem. Track info is
 * shown for that item. An error with status -3 or -1 records the URL as lastBadUrl, and any other
 * error status is ignored.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230320TrackCallback implements StreamMetadataTask.TrackCallback {
    final Audio230320 audio;
    final AudioItem item;

    Audio230320TrackCallback(Audio230320 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.torlavo.kpopringtones.notificationskpopmobile.StreamMetadataTask.TrackCallback
    public final void onTrackInfo(TrackInfo2 info2) {
        this.audio.showTrackInfo(this.item, info2);
    }

    @Override // com.torlavo.kpopringtones.notificationskpopmobile.StreamMetadataTask.TrackCallback
    public final void onError(String url, int status) {
        if (status == -3 || status == -1) {
            this.audio.lastBadUrl = url;
        }
    }
}
