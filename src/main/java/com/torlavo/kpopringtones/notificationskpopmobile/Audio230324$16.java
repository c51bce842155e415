package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Receives remote track info for one AudioItem and hands it back to the activity along with that
 * item.
 */
final class Audio230324$16 implements StreamMetadataTask.TrackCallback {

    final Audio230324 this$0;

    Audio230324$16(Audio230324 audio230324, AudioItem audioItem) {
        this$0 = audio230324;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        this$0.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastBadHtml = s;
            return;
        } else {
            return;
        }
    }

    final AudioItem item;
}
