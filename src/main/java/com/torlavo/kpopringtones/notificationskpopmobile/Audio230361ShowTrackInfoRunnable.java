package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230361ShowTrackInfoRunnable implements Runnable {

    Audio230361ShowTrackInfoRunnable(Audio230361 argOwner, AudioItem argItem) {
        owner = argOwner;
        item = argItem;
    }

    @Override
    public final void run() {
        // Same dialog switch as Audio230361TrackInfoCallback, but it shows only the item's own
        // title and description.
        owner.removeDialog(3);

        owner.infoLoader = null;

        // Cleared before the fields below are filled.
        owner.pendingItem = null;

        // Show the item's title and description with blank values for the rest
        //
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;

        // Display the track info dialog
        //
        owner.showDialog(2);

    }

    private final Audio230361 owner;
    private final AudioItem item;

}
