package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
final class TrackInfoErrorTask
    implements Runnable
{
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }

  TrackInfoErrorTask(Audio230307 activity)
  {
    this.activity = activity;
  }

  private final Audio230307 activity;
}
