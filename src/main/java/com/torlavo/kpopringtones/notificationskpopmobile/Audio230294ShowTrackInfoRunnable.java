package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fallback that shows only the item's own title and description, with every fetched field blank.
 */
final class Audio230294ShowTrackInfoRunnable implements Runnable {
    final Audio230294 owner;
    final AudioItem item;

    Audio230294ShowTrackInfoRunnable(Audio230294 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
		// Hide the Dialog...
    	owner.removeDialog(3);

    	owner.pendingTask = null;
    	owner.pendingItem = null;
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;

		// The dialog opens scrolled to the top...
    	owner.trackInfoScrollY = 0;

		// Show the track info in a Dialog...
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    }
}
