/*
 * Shows track info built only from the item's own title and description. It removes dialog 3,
 * clears the activity's pending task and item, blanks the artist, album, year and Shoutcast
 * fields, resets the scroll offset and then shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230338ShowTrackInfoRunnable implements Runnable {
    final Audio230338 activity;
    final AudioItem item;
    
    Audio230338ShowTrackInfoRunnable(Audio230338 audio230338, AudioItem audioItem) {
       activity = audio230338;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        
        // Assigned before the scroll offset is reset and the dialog shows these fields.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
