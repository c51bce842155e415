/*
 * Failure path for a track-info lookup: removes dialog 3 and shows a long toast, with no info
 * dialog opened and no track fields changed.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230364TrackInfoErrorRunnable implements Runnable {
	final Audio230364 activity;

	Audio230364TrackInfoErrorRunnable(Audio230364 activity) {
		this.activity = activity;
	}

	@SuppressWarnings("ConstantConditions")
	@Override public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			 .show();
	}
}
