/*
 * Removes dialog 3 from the stored Audio230324, then shows the unable_to_get_track_info string in
 * a long toast, with that object serving as the toast's context.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230324TrackInfoErrorRunnable implements Runnable {

    final Audio230324 activity;

    Audio230324TrackInfoErrorRunnable(Audio230324 audio230324) {
        activity = audio230324;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
