package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioItemTrackRunnable implements Runnable {

    final Audio230334 audio;
    final AudioItem item;

    AudioItemTrackRunnable(Audio230334 audiotracks, AudioItem audioitem) {

        audio = audiotracks;
        item = audioitem;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed before the track state is reset and dialog 2 is shown.
        audio.removeDialog(3); // in case it's showing

        Audio230334.clearTrackState(audio);
        Audio230334.refreshTrackView(audio);

        audio.trackName = item.title;
        audio.artistName = "";
        audio.albumName = "";
        audio.genreName = "";
        audio.sourceUrl = "";
        audio.trackId = item.id;
        Audio230334.updateTrackDisplay(audio);

        audio.infoLoaded = true;
        audio.showDialog(2);
    }
}
