/*
 * Removes dialog 3 from the stored Audio230329 and reports the failure with a long toast of
 * unable_to_get_track_info, using that object as the context.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230329TrackInfoErrorRunnable implements Runnable {
    final Audio230329 activity;

    Audio230329TrackInfoErrorRunnable(Audio230329 audio230329) {
        this.activity = audio230329;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
