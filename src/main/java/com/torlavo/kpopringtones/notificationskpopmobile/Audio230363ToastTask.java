/*
 * Tells the user on the outer screen, with a toast using the unable_to_get_track_info string, that
 * track info could not be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230363ToastTask implements Runnable {
    final Audio230363 outer;

    Audio230363ToastTask(final Audio230363 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed before the long toast appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
