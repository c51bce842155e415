/*
 * On a track-info failure, removes dialog 3 and shows a long toast; infoTask and pendingTrack are
 * left as they are.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230309TrackInfoErrorRunnable implements Runnable {
	final Audio230309 audio;
	Audio230309TrackInfoErrorRunnable(Audio230309 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
