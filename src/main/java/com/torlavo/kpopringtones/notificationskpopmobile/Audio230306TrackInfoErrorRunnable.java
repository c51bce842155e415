/*
 * Ends a failed track info fetch by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info text.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230306TrackInfoErrorRunnable implements Runnable
{
  final Audio230306 audio;

  Audio230306TrackInfoErrorRunnable(Audio230306 paramAudio230306)
  {
    audio = paramAudio230306;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
