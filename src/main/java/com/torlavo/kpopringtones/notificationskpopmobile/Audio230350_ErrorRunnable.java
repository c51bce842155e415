/*
 * Shows a long toast saying track info could not be fetched, after removing dialog 3 from the
 * owner, which Toast.makeText also uses as its Context. The success callbacks in this package
 * remove the same dialog before opening dialog 2, so on either path that dialog is closed.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230350_ErrorRunnable implements Runnable {

  // -----------------------------------------------------------------------------------------------
  // INSTANCE
  // -----------------------------------------------------------------------------------------------

  final Audio230350 owner;

  // -----------------------------------------------------------------------------------------------
  // CONSTRUCTORS
  // -----------------------------------------------------------------------------------------------

  Audio230350_ErrorRunnable(Audio230350 owner) {
    this.owner = owner;
  }

  // -----------------------------------------------------------------------------------------------
  // Runnable implementation
  // -----------------------------------------------------------------------------------------------

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
