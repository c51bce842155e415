package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230316$19
  implements Runnable
{
  final Audio230316 this$0;

  @Override
  public void run()
  {
    this$0.removeDialog(3);
    // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Audio230316$19(Audio230316 audio)
  {
    this$0 = audio;
  }
}
