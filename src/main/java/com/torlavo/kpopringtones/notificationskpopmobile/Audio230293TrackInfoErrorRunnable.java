/*
 * Removes dialog 3 and shows a long toast that track info could not be fetched, instead of opening
 * the info dialog.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230293TrackInfoErrorRunnable implements Runnable
{
	
	final Audio230293 activity;
	
	Audio230293TrackInfoErrorRunnable(final Audio230293 audio)
	{
		activity = audio;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
