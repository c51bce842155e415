package com.torlavo.kpopringtones.notificationskpopmobile;

/*  Receives additional info about an audio track that is about to be shown
    in the track info dialog and hands it to the owning activity.
*/
final class TrackCallbackAdapter implements StreamMetadataTask.TrackCallback {
    private final Audio230323 owner;
    private final AudioItem item;
    
    TrackCallbackAdapter(Audio230323 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        owner.showStreamInfo(item, info);
    }
        
    @Override
    public final void onError(final String errMsg, int errorCode) {
        // Any other code leaves owner.lastBadHtml as it was. The message is not forwarded
        // anywhere else.
        switch (errorCode) {    // only these error codes keep the message
            case -3:
            case -1:
                owner.lastBadHtml = errMsg;
        }
    }
}
