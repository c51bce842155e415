/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info text, using the
 * Audio230358 instance as the Context.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Shows an information message.
 */
final class Audio230358TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    final Audio230358 outer;

    Audio230358TrackInfoErrorRunnable(final Audio230358 audio230358) {
        outer = audio230358;
    }
}
