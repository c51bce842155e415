/*
 * Passes stream metadata results for one audio item back to its Audio230361 owner: track info goes
 * to showTrackInfo with that item, while an error's text is kept only for error codes -3 and -1.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230361TrackCallback implements StreamMetadataTask.TrackCallback {

    Audio230361TrackCallback(Audio230361 argContext, AudioItem theAudioItem) { context = argContext; audioItem = theAudioItem; }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        context.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String text, int errorCode) {
        // Keep the returned text for error codes -3 and -1.
        //
        if (errorCode == -3 || errorCode == -1) {
            context.lastBadHtml = text;
        }
    }

    private final Audio230361 context;
    private final AudioItem audioItem;

}
