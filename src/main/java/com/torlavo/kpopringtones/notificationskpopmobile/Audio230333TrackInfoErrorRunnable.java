/*
 * Closes dialog 3 on the held activity and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio230333TrackInfoErrorRunnable implements Runnable {
    final Audio230333 activity;

    Audio230333TrackInfoErrorRunnable(Audio230333 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here just as the success callbacks remove it.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
