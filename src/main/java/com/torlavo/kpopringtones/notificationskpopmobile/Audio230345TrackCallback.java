/*
 * Relays a stream metadata lookup for one item back to the activity: results go to showTrackInfo
 * together with that item, and error text is stored only for certain codes.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230345TrackCallback implements StreamMetadataTask.TrackCallback {

	final Audio230345 activity;
	final AudioItem item;

	Audio230345TrackCallback (final Audio230345 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onError (final String metadataError, final int errorCode) {
		// Only codes -3 and -1 record the message in lastErrorHtml. Every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				// A later error with one of these codes overwrites any text stored before.
				this.activity.lastErrorHtml = metadataError;
				break;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 info) {
		this.activity.showTrackInfo(this.item, info);
	}
}
