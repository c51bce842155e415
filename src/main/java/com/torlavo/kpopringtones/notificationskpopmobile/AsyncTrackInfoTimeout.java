/*
 * Runnable that removes dialog 3 and shows a long toast with the unable-to-get-track-info message,
 * leaving the activity's track-info fields and infoTask as they were.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

  final class AsyncTrackInfoTimeout implements Runnable
  {
    private final Audio230312 mActivity;

    AsyncTrackInfoTimeout(final Audio230312 activity)
    {
      mActivity = activity;
    }

    @Override
    public final void run()
    {
      mActivity.removeDialog(3);
      Toast.makeText(mActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
