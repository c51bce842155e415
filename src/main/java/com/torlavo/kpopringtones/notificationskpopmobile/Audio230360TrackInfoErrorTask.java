/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230360TrackInfoErrorTask implements Runnable {

	final Audio230360 activity;

	Audio230360TrackInfoErrorTask(final Audio230360 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {

		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
