/*
 * Closes dialog 3 of the given Audio230366 screen, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230366TrackInfoErrorRunnable implements Runnable {
	final Audio230366 audio;

	Audio230366TrackInfoErrorRunnable(
		Audio230366 audio) {
		
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Remove the pending dialog and show a toast
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
