/*
 * Forwards the stream metadata results for one AudioItem to the given Audio230334: track info goes
 * to showTrackInfo, and error codes -1 and -3 store their message in lastBadHtml.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class AudioItemTrackCallback implements StreamMetadataTask.TrackCallback {
    final Audio230334 audio;
    final AudioItem item;

    AudioItemTrackCallback(Audio230334 audiotracks, AudioItem audioitem) {
        audio = audiotracks;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {

        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errormsg, int errorcode) {

        // Any other error code is ignored.
        switch (errorcode) {
            case -1:
            case -3:
                audio.lastBadHtml = errormsg;
                break;
            default : ;
        }
    }
}
