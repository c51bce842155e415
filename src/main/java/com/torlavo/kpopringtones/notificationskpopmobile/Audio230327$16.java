package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230327$16 implements RemoteInfoTask.TrackCallback
{
	final Audio230327 this$0;
	final AudioItem val$item;

	Audio230327$16(Audio230327 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(RemoteTrackInfo info) {
		this.this$0.handleTrackInfo(this.val$item, info);
	}

	/**
	 * Only status codes -3 and -1 record the filename on the outer object. Every other code is
	 * ignored.
	 */
	@Override
	public final void onStatus(String filename, int action) {
		if (action == -3 || action == -1) {
			this.this$0.remoteFilename = filename;
		}
	}
}
