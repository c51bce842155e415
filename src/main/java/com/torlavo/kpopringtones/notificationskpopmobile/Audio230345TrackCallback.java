package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230345TrackCallback implements StreamMetadataTask.TrackCallback {

	final Audio230345 this$0;
	final AudioItem val$item;

	Audio230345TrackCallback (final Audio230345 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onError (final String metadataError, final int errorCode) {
		// Only codes -3 and -1 record the message in lastErrorHtml. Every other code is ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this.this$0.lastErrorHtml = metadataError;
				break;
		}
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 info) {
		this.this$0.showTrackInfo(this.val$item, info);
	}
}
