/*
 * Runnable that closes dialog 3 on the given Audio230284 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230284TrackInfoErrorRunnable
  implements Runnable
{
  final Audio230284 audio;

  Audio230284TrackInfoErrorRunnable(Audio230284 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
