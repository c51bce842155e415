/*
 * Runnable that, when run, removes the owner's dialog 3 and then shows a long toast saying track
 * info could not be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230365TrackInfoErrorRunnable implements
	java.lang.Runnable {
	final Audio230365 owner;

	Audio230365TrackInfoErrorRunnable( Audio230365 audio ) {
		super();
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog( 3 );
		Toast.makeText( owner,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG ).show();
	}
}
