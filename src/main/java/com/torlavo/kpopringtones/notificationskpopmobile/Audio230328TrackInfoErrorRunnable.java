/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * Audio230328 instance as the Context for both calls.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

        final class Audio230328TrackInfoErrorRunnable 
        implements Runnable
        {
            final Audio230328 audio;

            Audio230328TrackInfoErrorRunnable(
                    final Audio230328 value)
            {
                this.audio = value;
            }

            @Override
            public final void run()
            {
                audio.removeDialog(3);
                Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
