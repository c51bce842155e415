/*
 * Applies a loaded tag result for the captured item to the activity's info fields, then opens
 * dialog 2 in place of dialog 3.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230320TrackInfoCallback implements TrackInfoCallback {
    final Audio230320 audio;
    final AudioItem item;

    Audio230320TrackInfoCallback(Audio230320 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.torlavo.kpopringtones.notificationskpopmobile.TrackInfoCallback
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.infoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown. Title and description always come from the item.
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoYear = info.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.infoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
