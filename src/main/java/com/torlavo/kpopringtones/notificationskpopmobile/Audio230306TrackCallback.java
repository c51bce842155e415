/*
 * Adapts StreamMetadataTask callbacks to Audio230306 for one fixed item, which is passed along
 * with each result.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Forwards downloaded track info to Audio230306.showStreamInfo for the captured item.
 */
final class Audio230306TrackCallback implements StreamMetadataTask.TrackCallback {
    Audio230306TrackCallback( Audio230306 paramAudio, AudioItem paramAudioItem ) {
        audio = paramAudio;
        item = paramAudioItem;
    }

    final Audio230306 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo( TrackInfo2 paramTrackInfo ) { audio.showStreamInfo( item, paramTrackInfo ); }

    @Override
    public final void onError( String paramString, int paramInt ) {

        // Only codes -3 and -1 keep the message in lastErrorHtml; any other code is dropped, and
        // nothing is shown from here.
        if( ( ( paramInt == -3 ) || ( paramInt == -1 ) ) ) {

            audio.lastErrorHtml = paramString;
        }
    }
}
