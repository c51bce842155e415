/*
 * Fills the owner's track-info fields from the item's title and description and, when a track
 * arrives, its artist, album and year. It then clears the pending loader and item, and shows
 * dialog 2 in place of dialog 3.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230349TrackInfoCallbackImpl implements TrackInfoCallback {

    final Audio230349 owner;
    final AudioItem item;

    Audio230349TrackInfoCallbackImpl(Audio230349 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Note: do all of these before
        // doing showDialog

        owner.removeDialog(3);

        owner.trackInfoLoader = null;

        owner.trackInfoTitle = this.item.title;
        // A null track blanks the three fields, so no values from an earlier lookup remain.
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        // The pending item is cleared after showingTrackInfo is set.
        owner.trackInfoItem = null;

        owner.showDialog(2);
    }
}
