/*
 * Closes dialog 3 and shows a long toast when track info cannot be got, leaving infoTask,
 * pendingTrack and every info field as they were.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230288TrackInfoErrorRunnable implements Runnable {
    final Audio230288 activity;

    Audio230288TrackInfoErrorRunnable(Audio230288 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
