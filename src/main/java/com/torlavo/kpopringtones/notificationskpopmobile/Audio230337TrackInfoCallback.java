package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230337TrackInfoCallback implements TrackInfoCallback {

    final Audio230337 owner;
    final AudioItem item;

    Audio230337TrackInfoCallback(Audio230337 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 and the timeout are cleared first, so the timeout cannot fire after the info
        // has arrived.
        owner.removeDialog(3);
        owner.cancelTrackInfoTimeout();

        String trackId = item.trackId;
        owner.infoTrackId = trackId;
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            // Null info leaves artist, album and genre empty. The comment field is always cleared.
            owner.infoArtist = owner.infoAlbum = owner.infoGenre = "";
        }
        owner.infoComment = "";
        String title = item.title;
        owner.infoTitle = title;
        owner.updateTrackInfoDialog();

        owner.trackInfoShown = true;
        owner.refreshControls();
        // Dialog 2 is shown only after every info field and the dialog contents are updated.
        owner.showDialog(2);
    }

}
