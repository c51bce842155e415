/*
 * Passes the results of a metadata lookup for one AudioItem back to the outer Audio230352: track
 * info goes to showTrackInfo together with the item, and only response codes -1 and -3 store the
 * response text in lastErrorHtml, while other codes are ignored.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230352TrackCallback implements StreamMetadataTask.TrackCallback
{
    Audio230352TrackCallback(Audio230352 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String response, int responseCode)
    {
        switch (responseCode)
        {
            case -1:
            case -3:
                outer.lastErrorHtml = response;
                return;
        }
    }

    final Audio230352 outer;
    final AudioItem item;
}
