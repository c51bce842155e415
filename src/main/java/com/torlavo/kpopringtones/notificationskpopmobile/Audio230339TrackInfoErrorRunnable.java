package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230339TrackInfoErrorRunnable
  implements Runnable
{
  final Audio230339 this$0;

  Audio230339TrackInfoErrorRunnable(Audio230339 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
