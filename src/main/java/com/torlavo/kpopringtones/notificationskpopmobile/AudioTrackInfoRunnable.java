package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioTrackInfoRunnable implements Runnable {

    final Audio230337 owner;
    final AudioItem item;

    AudioTrackInfoRunnable(Audio230337 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows dialog 2 with only the track id and title. Artist, album, genre and comment
        // are left empty.
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();
        owner.refreshControls();
        owner.infoTrackId = item.trackId;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoTitle = item.title;
        owner.updateTrackInfoDialog();

        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

}
