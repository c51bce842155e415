package com.torlavo.kpopringtones.notificationskpopmobile;

final class ShowTrackCallback
        implements StreamMetadataTask.DownloadListener {

    ShowTrackCallback(Audio230296 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(TrackInfo2 trackInfo) {
        // Display is handed to the activity with the item this callback was built for.
        Audio230296.showDownloadedTrackInfo(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // Codes -3 and -1 store the URL in lastErrorUrl; any other code is ignored.
        switch(code) {
            case -3:
            case -1:
                // Remember the URL that could not be read
                this.activity.lastErrorUrl= url;
                return;
            default:
                return;
        }
    }

    final Audio230296 activity;
    final AudioItem item;

}
