package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Listener for the track-info fetch of one AudioItem.
 */
final class Audio230304$16 implements StreamMetadataTask.TrackCallback {

    final /* synthetic */ Audio230304 this$0;
    final /* synthetic */ AudioItem val$audio;

    Audio230304$16(Audio230304 audio230303, AudioItem audioitem) {
        this.this$0 = audio230303;
        this.val$audio = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo) {
        this.this$0.showTrackInfo(val$audio, trackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            // Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
            case -3: 
            case -1: 
                this.this$0.lastBadHtml = s;
                break;
        }
    }
}
