package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * A null info clears artist, album and year to empty strings. The title and description always
 * come from the item.
 */
final class Audio230321$17 implements TrackInfoCallback { final Audio230321 activity; final AudioItem item; Audio230321$17(Audio230321 audio, AudioItem audioItem) { activity = audio; item = audioItem; } @Override public final void onTrackInfoLoaded(final TrackInfo info) { activity.removeDialog(3); Audio230321.resetTrackInfo(activity); activity.infoTitle = item.title; if (info != null) { activity.infoArtist = info.artist; activity.infoAlbum = info.album; activity.infoYear = info.year; } else { activity.infoArtist = ""; activity.infoAlbum = ""; activity.infoYear = ""; } activity.infoShoutcast = ""; activity.infoDescription = item.description; Audio230321.refreshTrackInfo(activity); activity.showingTrackInfo = true; Audio230321.refreshTrackList(activity); activity.showDialog(2); } }
