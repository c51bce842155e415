/*
 * Reports a failed track info lookup: it removes dialog 3 from the outer object and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230352TrackInfoErrorRunnable implements Runnable
{
    Audio230352TrackInfoErrorRunnable(Audio230352 audio230352)
    {
        super();
        this.outer = audio230352;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio230352 outer;
}
