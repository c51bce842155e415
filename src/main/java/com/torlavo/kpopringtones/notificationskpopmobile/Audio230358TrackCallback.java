/*
 * Serves one AudioItem as both a metadata callback and a track-info callback. Track info goes to
 * showTrackInfoDialog on the Audio230358 instance, and an error with code -3 or -1 keeps its HTML
 * in lastBadHtml; other codes are ignored.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230358TrackCallback implements StreamMetadataTask.TrackCallback, TrackInfoTask.Listener {

	@Override
	public final void onError(final String brokenHtml, final int errorCode) {

		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadHtml = brokenHtml;
			break;
		default:
			// Empty.
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 trackInfo) {

		outer.showTrackInfoDialog(item, trackInfo);
	}

	final AudioItem item;
	final Audio230358 outer;

	Audio230358TrackCallback(final Audio230358 audio230358,
			final AudioItem audioItem) {

		outer = audio230358;
		item = audioItem;
	}
}
