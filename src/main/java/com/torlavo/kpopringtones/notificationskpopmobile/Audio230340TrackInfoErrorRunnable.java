/*
 * Closes dialog 3 on the activity and shows a long toast saying track info could not be obtained.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230340TrackInfoErrorRunnable implements Runnable {
    final Audio230340 activity;

    Audio230340TrackInfoErrorRunnable(Audio230340 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
