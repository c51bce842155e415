/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string in a long toast.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230308TrackInfoErrorRunnable implements Runnable {
    Audio230308TrackInfoErrorRunnable(Audio230308 audio) {
        owner = audio;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Audio230308 owner;
}
