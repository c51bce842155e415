package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills the owner's dialog fields from the item and the fetched info, then replaces dialog 3 with
 * dialog 2.
 */
final class ItemTrackInfoCallback implements TrackInfoCallback {
    final Audio230357 owner;/* synthetic access */
    final AudioItem item;/* synthetic access */



    ItemTrackInfoCallback(Audio230357 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio230357.access$5100(owner);
        // Store in member variables
        owner.dialogTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and genre left empty.
        if (trackInfo != null) {
            owner.dialogArtist = trackInfo.artist;
            owner.dialogAlbum = trackInfo.album;
            owner.dialogGenre = trackInfo.genre;
        } else {
            owner.dialogArtist = "";
            owner.dialogAlbum = "";
            owner.dialogGenre = "";
        }
        owner.dialogComment = "";
        owner.dialogUrl = item.url;
        Audio230357.access$4900(owner);
        owner.confirmPending = true;
        Audio230357.access$5300(owner);
        owner.showDialog(2);
    }
}
