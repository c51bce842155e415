/*
 * Handles a failed track info lookup by closing dialog 3 and showing a long toast; unlike the
 * callbacks, it sets no info fields and opens no dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230339TrackInfoErrorRunnable
  implements Runnable
{
  final Audio230339 activity;

  Audio230339TrackInfoErrorRunnable(Audio230339 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
