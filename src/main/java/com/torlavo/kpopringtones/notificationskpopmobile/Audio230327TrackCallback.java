/*
 * Passes stream metadata for one AudioItem to activity.showTrackInfo; on error it keeps the
 * filename in lastBadHtml for codes -3 and -1 only.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230327TrackCallback implements StreamMetadataTask.TrackCallback
{
	final Audio230327 activity;
	final AudioItem item;

	Audio230327TrackCallback(Audio230327 audio, AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String filename, int code) {
		// Any other code is ignored.
		if (code == -3 || code == -1) {
			this.activity.lastBadHtml = filename;
		}
	}
}
