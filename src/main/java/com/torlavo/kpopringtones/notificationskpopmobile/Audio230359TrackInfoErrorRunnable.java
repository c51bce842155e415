/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230359TrackInfoErrorRunnable implements Runnable {
	final Audio230359 owner;

	Audio230359TrackInfoErrorRunnable(final Audio230359 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
