/*
 * Fills the owner's track-info fields from the captured item alone, blanking artist, album, year
 * and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230308ShowTrackInfoRunnable implements Runnable {
    Audio230308ShowTrackInfoRunnable(Audio230308 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void run() {
		// Shows the item's own title and description with no fetched metadata.
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
    	// The flag is set only after every field is filled, just before showDialog(2) runs.
    	owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
    final Audio230308 owner;
    final AudioItem item;
}
