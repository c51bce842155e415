package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Bound to one item, whose track info is displayed on success.
 */
final class Audio230329$16 implements StreamMetadataTask.TrackCallback {
    final /* synthetic */ Audio230329 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio230329$16(Audio230329 audio230329, AudioItem audioItem) {
        this.this$0 = audio230329;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = badHtml;
        }
    }
}
