package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Tags of a track, as the screens' $17 helpers put them into the info dialog.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
}
