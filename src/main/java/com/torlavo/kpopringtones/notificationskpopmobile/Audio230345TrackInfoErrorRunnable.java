/*
 * Reports a failed track-info lookup by removing dialog 3 from the activity, then showing a long
 * toast saying track info is unavailable.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230345TrackInfoErrorRunnable implements Runnable {
	final Audio230345 activity;

	Audio230345TrackInfoErrorRunnable (final Audio230345 activity) {
		this.activity = activity;
	}

	@Override
	public final void run () {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
