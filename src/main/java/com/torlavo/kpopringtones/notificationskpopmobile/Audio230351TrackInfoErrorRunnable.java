/*
 * Reports a failed track-information request by removing dialog 3 from the owner, then showing a
 * long toast with the owner as its context.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230351TrackInfoErrorRunnable implements Runnable {
   final Audio230351 owner;
   
   Audio230351TrackInfoErrorRunnable(Audio230351 owner) {
      this.owner = owner;
   }
   
   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info,
         Toast.LENGTH_LONG).show();
   }
}
