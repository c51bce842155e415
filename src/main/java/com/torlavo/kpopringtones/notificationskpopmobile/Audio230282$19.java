package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
 */
final class Audio230282$19
  implements Runnable
{
  final Audio230282 this$0;

  Audio230282$19(Audio230282 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
