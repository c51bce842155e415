/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched; no
 * info dialog opens.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230290TrackInfoErrorRunnable
  implements Runnable
{
	final Audio230290 owner;
  Audio230290TrackInfoErrorRunnable(Audio230290 owner) {this.owner = owner; }
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
