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
        // Duration 1 is Toast.LENGTH_LONG. No track info dialog follows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio230302TrackInfoErrorRunnable (Audio230302 audio230302)
    {
        owner = audio230302;
    }

}
