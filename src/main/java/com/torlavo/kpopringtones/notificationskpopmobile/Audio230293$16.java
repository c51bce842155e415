package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Handles the remote lookup result for one item and shows it against that item.
 */
final class Audio230293$16 implements StreamMetadataTask.TrackCallback
{
	
	final AudioItem val$item;
	final Audio230293 this$0;
	
	Audio230293$16(final Audio230293 audio, final AudioItem audiItem)
	{
		this$0 = audio;
		this.val$item = audiItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo2 info)
	{
		this$0.showTrackInfo(this.val$item, info);
	}
	
	@Override
	public final void onError(final String html, final int errorCode)
	{
		// Keep the HTML only for these error codes.
		if (errorCode == -3 || errorCode == -1)
		{
			// Other error codes leave the HTML kept earlier in place.
			this$0.lastBadHtml = html;
		}
	}
}
