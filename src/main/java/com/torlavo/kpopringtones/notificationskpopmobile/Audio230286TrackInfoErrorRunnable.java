/*
 * Runnable that closes dialog 3 on the given Audio230286 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230286TrackInfoErrorRunnable
  implements Runnable
{
  final Audio230286 audio;

  Audio230286TrackInfoErrorRunnable(Audio230286 audio)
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
