/*
 * Passes stream metadata for one item to the owning Audio230336, and on error stores the stream
 * identifier in lastBadHtml only for stream types -3 and -1.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230336TrackCallback implements StreamMetadataTask.TrackCallback {
	final Audio230336 outer;
	final AudioItem item;
	
	Audio230336TrackCallback(Audio230336 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String streamIdentifier, int streamType)
	{
		if (streamType != -3 && streamType != -1) {
			return;
		}
		outer.lastBadHtml = streamIdentifier;
	}
}
