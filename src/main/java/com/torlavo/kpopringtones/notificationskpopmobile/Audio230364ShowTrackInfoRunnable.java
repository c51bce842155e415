/*
 * Fallback for when no track details can be loaded: closes dialog 3, drops the pending lookup,
 * then opens dialog 2 with only the item's title and description, and blank artist, album, year
 * and shoutcast.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230364ShowTrackInfoRunnable implements Runnable {
	final                   Audio230364 activity;
	private final           AudioItem   playlistAudioItem;

	Audio230364ShowTrackInfoRunnable(Audio230364 activity, AudioItem audioItem) {
		this.activity = activity;
		this.playlistAudioItem = audioItem;
	}

	@SuppressWarnings("ConstantConditions")
	@Override public final void run() {
		activity.removeDialog(3);
		// The lookup and its pending item are dropped before the fields are refilled.
		activity.pendingLoader = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = playlistAudioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = playlistAudioItem.description;
		// The scroll position restarts at zero for each newly shown item.
		activity.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), as in the loaded-info callback.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
