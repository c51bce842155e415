package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * What a track-info lookup found: the status line of a SHOUTcast server (listeners, stream status,
 * bitrate, song title), or for an asset or a file the song title and bitrate of its tags.
 */
final class TrackInfo2 {
	private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 1 while the stream is up, 0 when it is down. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String songTitle;
	/** Tags of an asset or a file; null for a stream or a tag that is not set. */
	String title;
	String artist;
	String album;
	String year;

	TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * No info; the screens compare against this instance and then show only the item's own title
	 * and description.
	 */
	static TrackInfo2 empty() {
		return EMPTY;
	}

	/** Never null; empty when none is known. */
	String getSongTitle() {
		return songTitle;
	}
}
