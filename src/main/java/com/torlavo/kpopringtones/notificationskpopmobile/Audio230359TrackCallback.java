/*
 * Relays a stream metadata result to the owner's showTrackInfo together with the item. On error it
 * keeps the tag in lastBadHtml only for codes -3 and -1, and drops every other code.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230359TrackCallback implements StreamMetadataTask.TrackCallback {
	final Audio230359 owner;
	final AudioItem audioItem;

	Audio230359TrackCallback(final Audio230359 audio, final AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 result) {
		owner.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(final String tag, final int errorCode) {
		// 仅记录错误码 -3 和 -1 的内容
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = tag;
		}
	}
}
