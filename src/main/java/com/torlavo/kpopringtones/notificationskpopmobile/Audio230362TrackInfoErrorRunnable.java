/*
 * Closes dialog 3 and shows a long toast that track info is unavailable, leaving the owner's
 * pending task and item as they are.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230362TrackInfoErrorRunnable implements Runnable {
	final Audio230362 owner;

	Audio230362TrackInfoErrorRunnable(Audio230362 audio230362) {
		this.owner = audio230362;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();										
	}
}
