package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230353$19 implements Runnable
{
    final Audio230353 audio;

    Audio230353$19(Audio230353 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The loading dialog closes, then a toast appears. 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
