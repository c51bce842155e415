package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230327TrackInfoErrorRunnable implements Runnable
{
	final Audio230327 activity;

	Audio230327TrackInfoErrorRunnable(Audio230327 audio) {
		this.activity = audio;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first so it does not stay open behind the message.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
