/*
 * When run, removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230296TrackInfoErrorRunnable
        implements Runnable {

    Audio230296TrackInfoErrorRunnable(Audio230296 activity) {
        this.activity= activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio230296 activity;

}
