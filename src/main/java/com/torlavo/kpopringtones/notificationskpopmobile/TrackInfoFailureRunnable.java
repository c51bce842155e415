/*
 * Removes dialog 3 of the given Audio230334 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio230334 audio;


    TrackInfoFailureRunnable(Audio230334 audiotracks) {
        audio = audiotracks;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
