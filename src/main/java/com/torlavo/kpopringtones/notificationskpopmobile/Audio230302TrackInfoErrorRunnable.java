/*
 * Failure handler for Audio230302: dismisses dialog 3 and reports, in a long toast, that track
 * info could not be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230302TrackInfoErrorRunnable
    implements Runnable
{
    final Audio230302 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // No track info dialog follows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio230302TrackInfoErrorRunnable (Audio230302 audio230302)
    {
        owner = audio230302;
    }

}
