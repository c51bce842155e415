/*
 * Removes dialog 3 from the Audio230335 it holds and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230335TrackInfoErrorRunnable
		implements Runnable
{
	Audio230335TrackInfoErrorRunnable(final Audio230335 a)
	{
		audio = a;
	}

	final Audio230335 audio;

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
