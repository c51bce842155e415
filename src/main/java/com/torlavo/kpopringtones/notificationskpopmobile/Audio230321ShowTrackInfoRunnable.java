/*
 * Fills the activity's track-info fields for one AudioItem with no tags: title and description
 * from the item, empty strings for the rest, clearing trackInfoTask and trackInfoItem before
 * dialog 2 is shown.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230321ShowTrackInfoRunnable implements Runnable { final Audio230321 activity; final AudioItem item; Audio230321ShowTrackInfoRunnable(Audio230321 audio, AudioItem audioItem) { activity = audio; item = audioItem; } @Override public final void run() { activity.removeDialog(3); activity.trackInfoTask = null; activity.trackInfoItem = null; activity.trackInfoTitle = item.title; activity.trackInfoArtist = ""; activity.trackInfoAlbum = ""; activity.trackInfoYear = ""; activity.trackInfoShoutcast = ""; activity.trackInfoDescription = item.description; activity.trackInfoScrollY = 0; activity.showingTrackInfo = true; activity.showDialog(2); } }
