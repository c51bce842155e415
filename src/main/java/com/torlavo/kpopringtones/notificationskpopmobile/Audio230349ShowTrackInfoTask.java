/*
 * Runnable that swaps the owner's dialog 3 for dialog 2 after filling the owner's track-info
 * fields from the item alone. Title and description are copied, the other four fields are blanked,
 * the scroll position resets and showingTrackInfo is set.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230349ShowTrackInfoTask implements Runnable {

    final Audio230349 owner;
    final AudioItem item;

    Audio230349ShowTrackInfoTask(Audio230349 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.trackInfoLoader = null;

        // Here the pending item is cleared before the fields are set.
        owner.trackInfoItem = null;

        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
