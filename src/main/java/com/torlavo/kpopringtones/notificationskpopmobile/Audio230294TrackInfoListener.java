package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Fills the track info fields for the captured item, then swaps dialog 3 for dialog 2.
 */
final class Audio230294TrackInfoListener implements TrackInfoTask.Listener {
    final Audio230294 owner;
    final AudioItem item;

    Audio230294TrackInfoListener(Audio230294 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
		// Hide the Dialog...
    	owner.removeDialog(3);

		// The finished lookup is dropped before the fields are filled.
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		// With null info, artist, album and year are blank; title and description always come from
		// the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The dialog opens scrolled to the top...
		owner.trackInfoScrollY = 0;

		// Show the track info in a Dialog...
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
    }
}
