/*
 * Removes dialog 3 from the owning Audio230294, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230294TrackInfoErrorRunnable implements Runnable {
    final Audio230294 owner;

    Audio230294TrackInfoErrorRunnable(Audio230294 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
		// Hide the Dialog...
    	owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
