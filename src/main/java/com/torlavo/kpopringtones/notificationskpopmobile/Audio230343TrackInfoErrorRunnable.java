/*
 * Dismisses the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230343TrackInfoErrorRunnable implements Runnable {

	final Audio230343 owner;
	
	Audio230343TrackInfoErrorRunnable(Audio230343 a) {
		owner = a;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
