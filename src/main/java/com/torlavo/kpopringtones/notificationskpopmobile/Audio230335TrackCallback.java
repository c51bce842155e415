/*
 * Sends track info for one fixed AudioItem to the Audio230335 it holds, and stores the message in
 * lastBadHtml for error types -3 and -1.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230335TrackCallback
		implements StreamMetadataTask.TrackCallback
{
	@Override
	public final void onError(final String message, final int type)
	{
		// Only these error types keep their message.
		switch (type)
		{
			case -3:
			case -1:
				audio.lastBadHtml = message;
		}
		return;
	}

	Audio230335TrackCallback(final Audio230335 a1, final AudioItem audioItem)
	{
		audio = a1;
		item = audioItem;
	}

	final Audio230335 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		audio.showTrackInfo(item, trackInfo);
	}
}
