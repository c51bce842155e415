package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230361TrackInfoCallback implements TrackInfoCallback {

    Audio230361TrackInfoCallback(Audio230361 argAudio, AudioItem argItem) {
        owner = argAudio;
        item = argItem;
    }

    /**
     * Closes dialog 3, fills the track-info fields, and then opens dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.infoLoader = null;

        // Title and description always come from the item. Artist, album and year come from
        // trackInfo when it is available.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            // If track info was read then display it
            //
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            // Otherwise display blank strings if there is no data
            //
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        // Cleared after every field is set.
        owner.pendingItem = null;

        // Display the track info dialog
        //
        owner.showDialog(2);
    }

    private final Audio230361 owner;
    private final AudioItem item;

}
