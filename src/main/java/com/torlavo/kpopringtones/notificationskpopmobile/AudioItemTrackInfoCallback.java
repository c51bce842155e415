package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audio230334 audio;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audio230334 audiotracks, AudioItem audioitem) {
        audio = audiotracks;
        item = audioitem;
    }

    /**
     * Title and id always come from the item. When result is null, artist, album and genre become
     * empty strings rather than keeping earlier values.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {

        audio.removeDialog(3);
        Audio230334.clearTrackState(audio);

        audio.trackName  = item.title;
        if (result != null) { // merge info from item and result
            audio.artistName = result.artist;
            audio.albumName  = result.album;
            audio.genreName  = result.genre;
        } else {
            audio.artistName = "";
            audio.albumName  = "";
            audio.genreName  = "";
        }
        audio.sourceUrl  = "";
        audio.trackId    = item.id;
        Audio230334.updateTrackDisplay(audio);

        // Set before dialog 2 is shown, so that whatever the dialog reads sees the info as loaded.
        audio.infoLoaded = true;
        Audio230334.refreshTrackView(audio);
        audio.showDialog(2);
    }
}
