/*
 * Forwards stream metadata results to the owner's showTrackInfoDialog, together with the item the
 * listener was made for. Errors show nothing here. Only codes -3 and -1 store their html on the
 * owner.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class TrackCallbackListener implements StreamMetadataTask.TrackCallback
{
	final Audio230313 owner;
	final AudioItem item;

	TrackCallbackListener( Audio230313 audio, AudioItem item )
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo( TrackInfo2 trackInfo )
	{
		this.owner.showTrackInfoDialog( this.item, trackInfo );
	}

	@Override
	public final void onError( String html, final int errorCode )
	{
		if ( errorCode == -3 || errorCode == -1 ) {
			this.owner.lastErrorHtml = html;
		}
	}
}
