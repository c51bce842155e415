package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230327$19 implements Runnable
{
	final Audio230327 this$0;

	Audio230327$19(Audio230327 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay
		// open behind the message.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
