package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230324$19 implements Runnable {

    final Audio230324 this$0;

    Audio230324$19(Audio230324 audio230324) {
        this$0 = audio230324;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
