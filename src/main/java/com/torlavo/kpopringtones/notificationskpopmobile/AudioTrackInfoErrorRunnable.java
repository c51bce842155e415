/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the audio
 * context.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio230319 audio;

    AudioTrackInfoErrorRunnable(Audio230319 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
