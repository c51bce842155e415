package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Shows the item's title and description with empty artist, album, year and shoutcast fields, then
 * opens dialog 2.
 */
final class Audio230321$18 implements Runnable { final Audio230321 activity; final AudioItem item; Audio230321$18(Audio230321 audio, AudioItem audioItem) { activity = audio; item = audioItem; } @Override public final void run() { activity.removeDialog(3); Audio230321.resetTrackInfo(activity); Audio230321.refreshTrackList(activity); activity.infoTitle = item.title; activity.infoArtist = ""; activity.infoAlbum = ""; activity.infoYear = ""; activity.infoShoutcast = ""; activity.infoDescription = item.description; Audio230321.refreshTrackInfo(activity); activity.showingTrackInfo = true; activity.showDialog(2); } }
