/*
 * Ties one AudioItem to a StreamMetadataTask.TrackCallback so that a result is shown for the item
 * it was requested for. onTrackInfo passes the item and the TrackInfo2 to audio.showTrackInfo, and
 * onError may keep the error text in audio.lastHtml.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230331TrackCallback implements StreamMetadataTask.TrackCallback {
    final Audio230331 audio;
    final AudioItem item;

    Audio230331TrackCallback(Audio230331 paramAudio230331, AudioItem paramAudioItem) {
        this.audio = paramAudio230331;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 paramTrackInfo2) {
        audio.showTrackInfo(item, paramTrackInfo2);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only result codes -3 and -1 store the text. Any other code leaves lastHtml unchanged.
        if ((paramInt == -3) || (paramInt == -1))
            audio.lastHtml = paramString;
    }
}
