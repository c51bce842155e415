/*
 * Error path for a track-info lookup: removes dialog 3 and shows a long toast instead of opening
 * dialog 2, leaving every track-info field unchanged.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230356TrackInfoErrorRunnable implements Runnable {
  final Audio230356 activity;
  
  Audio230356TrackInfoErrorRunnable(Audio230356 audio) {
    activity = audio;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
