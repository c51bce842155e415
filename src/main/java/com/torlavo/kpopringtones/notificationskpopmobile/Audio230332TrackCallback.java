/*
 * Passes stream metadata results for one AudioItem back to its Audio230332: track info goes to
 * showTrackInfo, and an error's message is kept in lastBadHtml only for codes -3 and -1.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230332TrackCallback implements StreamMetadataTask.TrackCallback {
	final Audio230332 outer;
	final AudioItem item;

	Audio230332TrackCallback(final Audio230332 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int errCode) {
		switch (errCode) {
		case -3:
		case -1:
			// only these error codes keep their message
			outer.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
