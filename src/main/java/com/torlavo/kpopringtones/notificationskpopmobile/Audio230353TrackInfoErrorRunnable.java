/*
 * Handles a failed track-info fetch for the Audio230353 screen; it changes no track-info fields
 * and never opens dialog 2, leaving only the toast.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230353TrackInfoErrorRunnable implements Runnable
{
    final Audio230353 audio;

    Audio230353TrackInfoErrorRunnable(Audio230353 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The loading dialog closes, then a long toast appears.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
