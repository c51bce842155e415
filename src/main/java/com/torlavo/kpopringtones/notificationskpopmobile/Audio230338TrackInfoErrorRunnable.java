/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string, reporting that track info could not be obtained.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230338TrackInfoErrorRunnable implements Runnable {
    final Audio230338 activity;
    
    Audio230338TrackInfoErrorRunnable(Audio230338 audio230338) {
       activity = audio230338;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
