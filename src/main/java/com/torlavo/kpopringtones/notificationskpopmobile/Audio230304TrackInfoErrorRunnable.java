/*
 * Removes dialog 3 from the screen and shows the unable-to-get-track-info message as a long toast;
 * the screen's track info fields stay unchanged.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Runnable that replaces dialog 3 with an error toast.
 */
final class Audio230304TrackInfoErrorRunnable implements Runnable {

    final Audio230304 activity;

    Audio230304TrackInfoErrorRunnable(Audio230304 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
