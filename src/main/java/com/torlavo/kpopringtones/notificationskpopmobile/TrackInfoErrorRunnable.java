package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. audio serves as the Toast context.
 */
final class TrackInfoErrorRunnable implements Runnable {
    
    final Audio230295 audio;

    TrackInfoErrorRunnable(final Audio230295 audio) {
        super();
        
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        // inform user that we might not be able to get file information. 
        
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
