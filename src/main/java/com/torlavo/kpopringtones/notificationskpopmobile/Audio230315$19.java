package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230315$19 implements Runnable
{
  final Audio230315 activity;

  Audio230315$19(Audio230315 paramAudio230315)
  {
    activity = paramAudio230315;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not hidden behind it.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
