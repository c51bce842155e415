/*
 * Passes stream metadata results for one AudioItem to the owning Audio230308: track info goes to
 * showTrackInfo, and some error messages are kept in the owner's lastInfoHtml.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230308TrackCallback implements StreamMetadataTask.TrackCallback {
    Audio230308TrackCallback(Audio230308 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }
    @Override
    public final void onError(String errorMessage, int statusCode) {
        // Only status codes -1 and -3 store the message; any other code is ignored and leaves
        // lastInfoHtml unchanged.
        switch (statusCode) {
        	case -1:
        	case -3:
    	    	owner.lastInfoHtml = errorMessage;
    	    	break;
        }
    }
    final Audio230308 owner;
    final AudioItem item;
}
