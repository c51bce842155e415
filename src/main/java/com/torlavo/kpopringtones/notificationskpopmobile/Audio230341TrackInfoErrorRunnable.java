package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230341TrackInfoErrorRunnable implements Runnable
{
    final Audio230341 owner;

    Audio230341TrackInfoErrorRunnable(Audio230341 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first so it does not stay over the message.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
