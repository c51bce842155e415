package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Receives the tags of a track as the screens' $17 helpers take them; null when none were read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
