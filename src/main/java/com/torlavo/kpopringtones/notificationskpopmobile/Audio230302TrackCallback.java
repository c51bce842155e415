package com.torlavo.kpopringtones.notificationskpopmobile;

// Passes a loaded track info page for the item on to the activity; on error codes -3 and -1 keeps the returned text.

final class Audio230302TrackCallback
    implements StreamMetadataTask.TrackCallback
{
    final Audio230302 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo2 page)
    {
        owner.showTrackInfo(item, page);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Error codes other than -3 and -1 leave lastBadHtml unchanged, and nothing else happens
        // on error.
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        owner.lastBadHtml = s;
    }

    Audio230302TrackCallback (Audio230302 audio230302, AudioItem audioitem)
    {
        owner = audio230302;
        item = audioitem;
    }

}
