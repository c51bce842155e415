package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Formats the playback times that the screens show beside the seek bar.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as minutes and seconds, "m:ss"; a started second does not count. */
	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
