package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Receives remote track info for one AudioItem and hands it back to the activity along with that
 * item.
 */
final class Audio230324$16 implements RemoteInfoTask.TrackCallback {

    final Audio230324 this$0;

    Audio230324$16(Audio230324 audio230324, AudioItem audioItem) {
        this$0 = audio230324;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2) {
        Audio230324.access$3100(this$0, item, trackinfo2);
    }

    @Override
    public final void onMessage(String s, int i) {
        // Only codes -3 and -1 store the message in lastErrorMessage; other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.lastErrorMessage = s;
            return;
        } else {
            return;
        }
    }

    final AudioItem item;
}
