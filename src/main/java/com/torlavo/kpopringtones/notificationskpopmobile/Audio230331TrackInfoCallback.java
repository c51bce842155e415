/*
 * Callback that receives looked-up TrackInfo for an AudioItem and stores it in the owning
 * Audio230331's track-info fields before removing dialog 3 and showing dialog 2. Title and
 * description always come from the item; artist, album and year come from the TrackInfo, or are
 * blank when it is null.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230331TrackInfoCallback implements TrackInfoCallback {
    final Audio230331 audio;
    final AudioItem item;

    Audio230331TrackInfoCallback(Audio230331 paramAudio230331, AudioItem paramAudioItem) {
        this.audio = paramAudio230331;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        if (paramTrackInfo != null) {
            audio.trackInfoArtist = paramTrackInfo.artist;
            audio.trackInfoAlbum = paramTrackInfo.album;
            audio.trackInfoYear = paramTrackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.currentItem = null;
        audio.showDialog(2);
    }
}
