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
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
