package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/*  Removes the waiting dialog and shows a toast with an error message.
*/
final class TrackInfoFailedRunnable implements Runnable {
    private final Audio230323 owner;
    
    TrackInfoFailedRunnable(Audio230323 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the waiting dialog is removed. The track fields and the pending request are left
        // untouched.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
