/*
 * Reports a failed track-info fetch by removing dialog 3 on the activity and showing the
 * unable_to_get_track_info string as a long toast.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230316TrackInfoErrorRunnable
  implements Runnable
{
  final Audio230316 activity;

  @Override
  public void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audio230316TrackInfoErrorRunnable(Audio230316 audio)
  {
    activity = audio;
  }
}
