/*
 * Forwards a track result to owner.showTrackInfo together with the item this callback was built
 * for; errors only keep their text.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230349TrackCallbackImpl implements StreamMetadataTask.TrackCallback {

    final Audio230349 owner;
    final AudioItem item;

    Audio230349TrackCallbackImpl(Audio230349 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 track) {
        owner.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String html, int err) {
        // Only error codes -3 and -1 keep the returned text.
        if (err != -3 && err != -1) {
            return;
        }
        owner.lastBadHtml = html;
    }
}
