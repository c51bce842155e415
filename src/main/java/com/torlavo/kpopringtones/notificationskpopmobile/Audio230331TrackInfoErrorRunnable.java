/*
 * Removes dialog 3 from the stored Audio230331, then shows the unable_to_get_track_info string in
 * a long toast, with that object as the toast's context.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230331TrackInfoErrorRunnable
  implements Runnable
{
  final Audio230331 audio;
  
  Audio230331TrackInfoErrorRunnable(Audio230331 paramAudio230331)
  {
    this.audio = paramAudio230331;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first, even on failure.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
