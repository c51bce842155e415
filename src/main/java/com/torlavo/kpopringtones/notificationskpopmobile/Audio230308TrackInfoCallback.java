/*
 * Copies a TrackInfo result and the AudioItem's title and description into the owner's track-info
 * fields, clears its pending task and item, and then replaces dialog 3 with dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230308TrackInfoCallback implements TrackInfoCallback {
    Audio230308TrackInfoCallback(Audio230308 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
	    // A null result still shows the dialog, with artist, album and year set to empty strings
	    // so values from an earlier item are overwritten.
	    if (trackInfo != null) {
	    	owner.trackInfoArtist = trackInfo.artist;
	    	owner.trackInfoAlbum = trackInfo.album;
	    	owner.trackInfoYear = trackInfo.year;
	    } else {
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
	    }
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
		// Scroll position goes back to the top for each new result.
		owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
		owner.pendingItem = null;
    	owner.showDialog(2);
    }
    final Audio230308 owner;
    final AudioItem item;
}
