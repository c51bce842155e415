package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230358$17 implements TrackInfoCallback {

    /**
     * Fills the track info fields, using empty strings when trackInfo is null. showingTrackInfo is
     * set before dialog 2 is shown.
     */
    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {

        outer.removeDialog(3);
        Audio230358.access$5100(outer);

        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;

        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // Always cleared, because TrackInfo supplies no value for it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio230358.access$4900(outer);

        outer.showingTrackInfo = true;

        Audio230358.access$5300(outer);
        // Show the track info.
        outer.showDialog(2);
    }
    final Audio230358 outer;
    final AudioItem item;

    Audio230358$17(final Audio230358 audio230358,
            final AudioItem audioItem) {
        outer = audio230358;
        item = audioItem;
    }
}
