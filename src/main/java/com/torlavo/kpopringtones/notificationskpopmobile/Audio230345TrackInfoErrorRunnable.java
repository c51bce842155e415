package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230345TrackInfoErrorRunnable implements Runnable {
	final Audio230345 this$0;

	Audio230345TrackInfoErrorRunnable (final Audio230345 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run () {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
