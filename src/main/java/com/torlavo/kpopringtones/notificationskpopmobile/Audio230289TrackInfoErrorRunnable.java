/*
 * Runs when track info cannot be fetched: it removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230289TrackInfoErrorRunnable implements Runnable {
    Audio230289TrackInfoErrorRunnable(Audio230289 activity) {
        this.outer = activity;
    }

    final Audio230289 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
