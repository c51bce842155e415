package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230305$17 implements TrackInfoCallback {
    final Audio230305 audio;
    final AudioItem item;

    Audio230305$17(Audio230305 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo result) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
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
        // The fields are refreshed before dialog 2 is shown, so the dialog opens with the new
        // values.
        this.audio.refreshTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.updateTrackInfoMenu();
        this.audio.showDialog(2);
    }
}
