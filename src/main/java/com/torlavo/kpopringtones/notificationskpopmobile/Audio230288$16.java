package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Forwards stream metadata results for one item to the enclosing Audio230288.
 */
final class Audio230288$16 implements StreamMetadataTask.TrackCallback {
    final Audio230288 this$0;
    final AudioItem item;

    Audio230288$16(Audio230288 audio, AudioItem item) {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this$0.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String message, int n) {
        // Only codes -3 and -1 store the message in lastBadHtml. Every other code is dropped.
        switch (n) {
            case -3: 
            case -1: {
                this$0.lastBadHtml = message;
            }

            default : {
                return;
            }
        }
    }

}
