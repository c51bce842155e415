package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Tells the user that an error occurred trying to get the track information.
 */
final class Audio230344TrackInfoErrorRunnable implements Runnable {

	final Audio230344 owner;

	/**
	 * Constructor
	 *
	 * @param ctx Current Context
	 */
	Audio230344TrackInfoErrorRunnable(Audio230344 ctx) {

		this.owner = ctx;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Toast must be shown from a thread with a Looper, such as the UI thread. Dialog 3 is
		// dismissed first.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
