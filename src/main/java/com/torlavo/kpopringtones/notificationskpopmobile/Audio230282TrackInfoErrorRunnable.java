/*
 * Error path of Audio230282's track-info lookup; unlike the info paths, it neither clears infoTask
 * nor pendingItem nor changes any trackInfo field.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio230282TrackInfoErrorRunnable
  implements Runnable
{
  final Audio230282 activity;

  Audio230282TrackInfoErrorRunnable(Audio230282 audio)
  {
    this.activity = audio;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
