package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230364$19 implements Runnable {
	final Audio230364 this$0;

	Audio230364$19(Audio230364 this$0) {
		this.this$0 = this$0;
	}

	@SuppressWarnings("ConstantConditions")
	@Override public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			 .show();
	}
}
