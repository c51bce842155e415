package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio230319 audio;
    final AudioItem item;

    AudioTrackInfoCallback(Audio230319 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);

        audio.cancelTrackInfoFallback();

        audio.itemTitle = item.title;

        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.genre = trackInfo.genre;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.genre = "";
        }

        audio.subtitle = "";

        audio.itemUrl = item.url;

        audio.updateProgressDialog();

        // Set before dialog 2 is shown so the dialog finds the info loaded.
        audio.infoLoaded = true;

        audio.dismissProgressDialog();

        audio.showDialog(2);
    }
}
