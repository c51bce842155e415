package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230329$19 implements Runnable {
    final /* synthetic */ Audio230329 this$0;

    Audio230329$19(Audio230329 audio230329) {
        this.this$0 = audio230329;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
