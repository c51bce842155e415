package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230354$16 implements StreamMetadataTask.TrackCallback {

    final Audio230354 this$0;
    final AudioItem val$item;

    Audio230354$16(Audio230354 audio230354, AudioItem audioitem) {
        this$0 = audio230354;
        val$item = audioitem;
    }

    /**
     * Codes other than -1 and -3 are ignored. lastBadHtml keeps only the most recent matching URL.
     */
    @Override
    public final void onError(String url, int code) {
        // Only error codes -1 and -3 are recorded
        if (code != -3 && code != -1) {
            return;
        }
        this$0.lastBadHtml = url;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        // Forwards the result along with the item captured when the callback was created.
        this$0.showTrackInfo(val$item, trackinfo2);
    }
}
