package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230288$19 implements Runnable {
    final Audio230288 this$0;

    Audio230288$19(Audio230288 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // A length of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
