/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; no info
 * fields change and dialog 2 is not shown.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230336TrackInfoErrorRunnable
  implements Runnable
{
  final Audio230336 outer;

  Audio230336TrackInfoErrorRunnable(Audio230336 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
	outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
