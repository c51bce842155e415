/*
 * Removes dialog 3 from the stored Audio230320, then shows the unable_to_get_track_info string as
 * a long toast, with that same object as the toast's context.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230320TrackInfoErrorRunnable implements Runnable {
    final Audio230320 audio;

    Audio230320TrackInfoErrorRunnable(Audio230320 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
