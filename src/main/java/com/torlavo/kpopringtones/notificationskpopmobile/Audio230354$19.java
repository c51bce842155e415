package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230354$19 implements Runnable {

    final Audio230354 this$0;

    Audio230354$19(Audio230354 audio230354) {
        this$0 = audio230354;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, so it does not stay open after the failure.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
