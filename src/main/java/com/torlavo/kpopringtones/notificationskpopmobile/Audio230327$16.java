package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230327$16 implements StreamMetadataTask.TrackCallback
{
	final Audio230327 this$0;
	final AudioItem val$item;

	Audio230327$16(Audio230327 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		this.this$0.showTrackInfo(this.val$item, info);
	}

	/**
	 * Only status codes -3 and -1 record the filename on the outer object. Every other code is
	 * ignored.
	 */
	@Override
	public final void onError(String filename, int action) {
		if (action == -3 || action == -1) {
			this.this$0.lastBadHtml = filename;
		}
	}
}
