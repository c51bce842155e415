/*
 * Dismisses dialog 3 on the Audio230303 screen and shows a long toast saying track info could not
 * be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230303TrackInfoErrorRunnable implements Runnable {
    final Audio230303 audio;

    Audio230303TrackInfoErrorRunnable(final Audio230303 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
