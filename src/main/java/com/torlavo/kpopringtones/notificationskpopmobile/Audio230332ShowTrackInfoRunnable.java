/*
 * Opens dialog 2 for an item without looked-up details. It closes dialog 3, drops trackInfoTask
 * and pendingItem, copies title and description from the item, and leaves artist, album, year and
 * shoutcast blank.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230332ShowTrackInfoRunnable implements Runnable {
	final Audio230332 outer;
	final AudioItem item;
	
	Audio230332ShowTrackInfoRunnable(final Audio230332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingItem = null;
		// The remaining fields are cleared so nothing from an earlier item is shown.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset resets to 0 and showingTrackInfo is set before showDialog(2) runs, so
		// the dialog sees both.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
