package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioFallbackRunnable implements Runnable {
    final Audio230319 audio;
    final AudioItem item;

    AudioFallbackRunnable(Audio230319 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        audio.cancelTrackInfoFallback();
        audio.dismissProgressDialog();

        audio.itemTitle = item.title;
        audio.artist = "";
        audio.album = "";
        audio.genre = "";
        audio.subtitle = "";
        audio.itemUrl = item.url;

        audio.updateProgressDialog();

        audio.infoLoaded = true;

        audio.showDialog(2);
    }
}
