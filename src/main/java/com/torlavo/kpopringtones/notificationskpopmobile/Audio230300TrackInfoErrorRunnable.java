/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained. It changes no track-info fields.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230300TrackInfoErrorRunnable implements Runnable {

	final Audio230300 activity;

	Audio230300TrackInfoErrorRunnable(Audio230300 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
			activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
