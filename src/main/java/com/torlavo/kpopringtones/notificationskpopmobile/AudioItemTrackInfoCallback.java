package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audio230334 audio;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audio230334 audiotracks, AudioItem audioitem) {
        audio = audiotracks;
        item = audioitem;
    }

    /**
     * Title and uri always come from the item. When result is null, artist, album and year become
     * empty strings rather than keeping earlier values.
     */
    @Override
    public final void onTrackInfo(TrackInfo result) {

        audio.removeDialog(3);
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;
        if (result != null) { // merge info from item and result
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.uri;
        audio.trackInfoScrollY = 0;

        // Set before dialog 2 is shown, so that whatever the dialog reads sees the info as loaded.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
