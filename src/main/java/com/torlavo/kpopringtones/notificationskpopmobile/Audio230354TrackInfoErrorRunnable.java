/*
 * Closes dialog 3, then shows a long toast saying the track info could not be got; no track info
 * field changes.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230354TrackInfoErrorRunnable implements Runnable {

    final Audio230354 activity;

    Audio230354TrackInfoErrorRunnable(Audio230354 audio230354) {
        activity = audio230354;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
