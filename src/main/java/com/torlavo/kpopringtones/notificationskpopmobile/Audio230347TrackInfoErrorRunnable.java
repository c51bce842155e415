/*
 * Dismisses dialog 3 on the Audio230347 activity and shows a long toast saying track information
 * could not be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

// Runnable class used by Audio230347.
final class Audio230347TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}



	Audio230347TrackInfoErrorRunnable(Audio230347 activity) {
		this.activity = activity;
	}


	final Audio230347 activity;
}
