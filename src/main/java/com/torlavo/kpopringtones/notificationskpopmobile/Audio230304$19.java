package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Runnable that replaces dialog 3 with an error toast.
 */
final class Audio230304$19 implements Runnable {

    final /* synthetic */ Audio230304 this$0;

    Audio230304$19(Audio230304 audio230303) {
        this.this$0 = audio230303;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
            .show();
    }
}
