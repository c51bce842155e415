package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230361TrackInfoErrorRunnable implements Runnable {

    Audio230361TrackInfoErrorRunnable(Audio230361 argOwner) { owner = argOwner; }

    @Override
    public final void run() {
        // Remove the dialog that is currently displaying
        // and display a Toast message
        //
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this run() must not be called from a
        // plain background thread.
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private final Audio230361 owner;

}
