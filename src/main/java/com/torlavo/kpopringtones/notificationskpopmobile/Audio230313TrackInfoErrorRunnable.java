/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 * It leaves metadataTask and the pending item as they are.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230313TrackInfoErrorRunnable implements Runnable
{
	final Audio230313 owner;

	Audio230313TrackInfoErrorRunnable( Audio230313 audio )
	{
		this.owner = audio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
