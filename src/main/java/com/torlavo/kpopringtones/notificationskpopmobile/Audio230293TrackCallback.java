/*
 * Forwards track-info results for one audio item to its Audio230293 instance, and for error codes
 * -1 and -3 stores the returned HTML in that instance's lastBadHtml field.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230293TrackCallback implements StreamMetadataTask.TrackCallback
{
	
	final AudioItem item;
	final Audio230293 activity;
	
	Audio230293TrackCallback(final Audio230293 audio, final AudioItem audiItem)
	{
		activity = audio;
		this.item = audiItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 info)
	{
		activity.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(final String html, final int errorCode)
	{
		// Keep the HTML only for these error codes.
		if (errorCode == -3 || errorCode == -1)
		{
			activity.lastBadHtml = html;
		}
	}
}
