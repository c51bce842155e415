package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioDownloadListener implements StreamMetadataTask.TrackCallback {
    final Audio230319 audio;
    final AudioItem item;

    AudioDownloadListener(Audio230319 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url as the last bad status page. All other codes
        // are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = url;
        }
    }
}
