/*
 * Handles a track-info lookup that failed: dialog 3 is taken down and a long toast tells the user
 * the info could not be fetched.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230346TrackInfoErrorRunnable implements Runnable {
   final Audio230346 audio;

   Audio230346TrackInfoErrorRunnable(Audio230346 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
