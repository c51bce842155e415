package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Receives the track request result for an audio item.
 */
final class ItemTrackCallback implements TrackFetcher.TrackCallback {
    final Audio230357 owner; /* synthetic access */
    final AudioItem item; /* synthetic access */


    /**
     * The constructor.
     */
    ItemTrackCallback(Audio230357 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }


    @Override
    public final void onTrack(TrackInfo2 trackInfo) {
        Audio230357.access$3100(owner, item, trackInfo);
    }


    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store the message in owner.lastErrorMessage. Any other code is
        // dropped, and the previous message stays in place.
        switch (errorCode) {
        case -3:
            owner.lastErrorMessage = errorMessage;
            break;
        case -1:
            owner.lastErrorMessage = errorMessage;
            break;
        default:
            break;
        }
    }
}
