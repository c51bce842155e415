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
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        owner.removeDialog(3);

        owner.resetTrackInfoViews();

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
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;

        // Called after every field is set, so listeners see the complete values.
        owner.notifyTrackInfoChanged();

        // Display the track info dialog
        //
        owner.showDialog(2);
    }

    private final Audio230361 owner;
    private final AudioItem item;

}
