package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

// Anonymous Runnable class used by Audio230347.
final class Audio230347TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run() {
		// Removes dialog 3, then shows a long toast instead of opening dialog 2.
		this$0.removeDialog(3);
		Toast.makeText(this$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}



	Audio230347TrackInfoErrorRunnable(Audio230347 this$0) {
		this.this$0 = this$0;
	}


	final Audio230347 this$0;
}
