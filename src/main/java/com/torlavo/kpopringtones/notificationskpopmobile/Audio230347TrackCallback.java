package com.torlavo.kpopringtones.notificationskpopmobile;

// TrackCallback class used by Audio230347.
final class Audio230347TrackCallback implements StreamMetadataTask.TrackCallback {
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the url as lastBadHtml; other statuses are ignored.
		switch (status) {
    		case -3:
    		case -1:
    			activity.lastBadHtml = url;
    	}
	}


	Audio230347TrackCallback(Audio230347 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	final Audio230347 activity;

	final AudioItem item;
}
