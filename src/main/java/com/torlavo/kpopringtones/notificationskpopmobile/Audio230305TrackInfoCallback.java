/*
 * Handles a tag lookup result for one item: removes dialog 3, drops the finished info task, fills
 * the screen's track info fields and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230305TrackInfoCallback implements TrackInfoCallback {
    final Audio230305 audio;
    final AudioItem item;

    Audio230305TrackInfoCallback(Audio230305 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // With a null result the dialog still opens; artist, album and year are blanked, while
        // title and description always come from the item.
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll offset is reset before dialog 2 is shown, so the dialog opens at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The pending item is released only after all the fields are set.
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
