package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

final class Audio230293$19 implements Runnable
{
	
	final Audio230293 this$0;
	
	Audio230293$19(final Audio230293 audio)
	{
		this$0 = audio;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
