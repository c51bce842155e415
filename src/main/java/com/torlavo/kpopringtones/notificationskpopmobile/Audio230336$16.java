package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230336$16 implements StreamMetadataTask.DownloadListener {
	final Audio230336 outer;
	final AudioItem item;
	
	Audio230336$16(Audio230336 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackInfo2 result) {
		Audio230336.access$3100(outer, item, result);
	}
	
	@Override
	public final void onStreamResolved(String streamIdentifier, int streamType)
	{
		// Only stream types -3 and -1 store the identifier; any other type leaves the outer value
		// unchanged.
		if (streamType != -3 && streamType != -1) {
			return;
		}
		outer.streamIdentifier = streamIdentifier;
	}
}
