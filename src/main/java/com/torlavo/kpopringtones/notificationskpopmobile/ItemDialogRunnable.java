package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Replaces dialog 3 with dialog 2, with only the item's title and description filled in. This matches
 * ItemTrackInfoCallback when its info is null.
 */
final class ItemDialogRunnable implements Runnable {
    final Audio230357 owner; /* synthetic access */
    final AudioItem item; /* synthetic access */


    ItemDialogRunnable(Audio230357 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
