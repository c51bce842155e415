/*
 * Forwards a finished metadata lookup for item to audio.showTrackInfo. On error it keeps the
 * message in lastBadHtml only for codes -3 and -1 and ignores other codes.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230353TrackCallback implements StreamMetadataTask.TrackCallback
{
    final Audio230353 audio;
    final AudioItem item;
    Audio230353TrackCallback(Audio230353 audio, AudioItem item)
    {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code == -3 || code == -1)
            audio.lastBadHtml = message;
    }
}
