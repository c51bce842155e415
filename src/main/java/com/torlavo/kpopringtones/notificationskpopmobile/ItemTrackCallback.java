package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Receives the track request result for an audio item.
 */
final class ItemTrackCallback implements StreamMetadataTask.TrackCallback {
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
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }


    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only codes -3 and -1 store the message in owner.lastBadHtml. Any other code is
        // dropped, and the previous message stays in place.
        switch (errorCode) {
        case -3:
            owner.lastBadHtml = errorMessage;
            break;
        case -1:
            owner.lastBadHtml = errorMessage;
            break;
        default:
            break;
        }
    }
}
