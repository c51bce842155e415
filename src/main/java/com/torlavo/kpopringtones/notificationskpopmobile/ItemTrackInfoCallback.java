/*
 * Turns track info for one audio item into the owner's info dialog: it closes dialog 3, clears the
 * owner's task and pending item, copies the item's title and description plus any artist, album
 * and year, and then opens dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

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
        owner.infoTask = null;
        // Store in member variables
        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Puts the saved scroll back at 0, so the dialog opens at the top for this item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
