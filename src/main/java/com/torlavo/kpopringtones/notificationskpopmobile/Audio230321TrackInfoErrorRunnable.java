/*
 * Closes dialog 3 and then shows the unable_to_get_track_info string in a long toast on the
 * activity.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230321TrackInfoErrorRunnable implements Runnable { final Audio230321 activity; Audio230321TrackInfoErrorRunnable(Audio230321 audio) { activity = audio; } @Override public final void run() { activity.removeDialog(3); Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); } }
