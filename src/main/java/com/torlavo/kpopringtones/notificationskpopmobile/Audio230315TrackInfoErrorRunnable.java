package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230315TrackInfoErrorRunnable implements Runnable
{
  final Audio230315 activity;

  Audio230315TrackInfoErrorRunnable(Audio230315 audio)
  {
    activity = audio;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first so the message is not hidden behind it.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
