package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Shows a toast when the track info could not be fetched.
 */
final class TrackInfoErrorToast implements Runnable {

	TrackInfoErrorToast(Audio230355 activity) {
		this.activity = activity;
	}

	private final Audio230355 activity;

	@SuppressWarnings("deprecation")
	@Override
	public final void run() {
		// Toast and dialog calls need the activity's UI thread, so this runnable must run there.
		activity.removeDialog(3);

		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
