/*
 * Removes dialog 3 on Audio230330 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230330TrackInfoErrorRunnable implements Runnable {
	final Audio230330 audio;
	
	Audio230330TrackInfoErrorRunnable(Audio230330 audio2) {
		audio = audio2;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
