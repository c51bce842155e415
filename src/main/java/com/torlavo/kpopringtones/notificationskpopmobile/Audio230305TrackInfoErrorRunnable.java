/*
 * Removes dialog 3 from the Audio230305 screen and reports in a long toast that track info could
 * not be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230305TrackInfoErrorRunnable implements Runnable {
    final Audio230305 audio;

    Audio230305TrackInfoErrorRunnable(Audio230305 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dismisses dialog 3 and shows the message.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
