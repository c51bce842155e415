/*
 * Forwards stream metadata to the owner: track info goes to showTrackInfo with this item, and only
 * errors of type -1 or -3 store their code string in owner.lastHtml, while others are ignored.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioTrackCallback implements StreamMetadataTask.TrackCallback {

    final Audio230337 owner;
    final AudioItem item;

    AudioTrackCallback(Audio230337 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        owner.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String code, int errorType) {
        switch (errorType) {
            case -3:
            case -1:
                owner.lastHtml = code;
                break;
        }
    }

}
