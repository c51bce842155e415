/*
 * Runs when a track info lookup fails: it closes dialog 3 on the owner and shows a long toast
 * saying track info is unavailable.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230337TrackInfoErrorRunnable implements Runnable {

    final Audio230337 owner;

    Audio230337TrackInfoErrorRunnable(Audio230337 owner) {
        this.owner = owner;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
