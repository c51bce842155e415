/*
 * Forwards the results of a StreamMetadataTask to the owning Audio230341 for one stored item:
 * track info is shown through showTrackInfo, and only error codes -1 and -3 keep the HTML in
 * lastBadHtml.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230341TrackCallback implements StreamMetadataTask.TrackCallback
{
    final Audio230341 owner;
    final AudioItem item;

    Audio230341TrackCallback(Audio230341 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 track)
    {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String html, int what)
    {
        if ((what == -1) || (what == -3))
            owner.lastBadHtml = html;
    }
}
