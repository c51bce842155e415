package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fallback that shows only the item's own title and description, with every fetched field blank.
 * Here the view is refreshed before the fields are filled and before showingTrackInfo is set.
 */
final class Audio230294$18 implements Runnable {
    final Audio230294 owner;
    final AudioItem item;

    Audio230294$18(Audio230294 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
		// Hide the Dialog...
    	owner.removeDialog(3);

    	Audio230294.resetTrackInfo(owner);
    	Audio230294.refreshTrackInfoView(owner);
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;

		// Bind the track info to the UI...
    	Audio230294.bindTrackInfo(owner);

		// Show the track info in a Dialog...
    	owner.showingTrackInfo = true;
    	owner.showDialog(2);
    }
}
