/*
 * Hands a fetched TrackInfo2 for one AudioItem to the owning Audio230294's showTrackInfo, serving
 * as both a stream-metadata callback and a track-info listener.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230294TrackCallback implements StreamMetadataTask.TrackCallback, TrackInfoTask.Listener {
    final Audio230294 owner;
    final AudioItem item;

    Audio230294TrackCallback(Audio230294 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 fetchedInfo) {
    	// The info is passed on unchecked, so a null is left to showTrackInfo.
    	owner.showTrackInfo(item, fetchedInfo);
    }

	@Override
	public final void onError(String html, int errorCode) {
		// Keep the HTML only for error codes -3 and -1...
		if ((errorCode == -3) ||
			(errorCode == -1)) {
				owner.lastBadHtml = html;
			}
	}
}
