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
        // Dialog 3 and the lookup are cleared first, so the lookup cannot report after the info
        // has arrived.
        owner.removeDialog(3);
        owner.infoTask = null;

        owner.trackInfoDescription = item.uri;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // Null info leaves artist, album and year empty. The shoutcast field is always cleared.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoTitle = item.title;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        // Dialog 2 is shown only after every info field and the dialog contents are updated.
        owner.showDialog(2);
    }

}
