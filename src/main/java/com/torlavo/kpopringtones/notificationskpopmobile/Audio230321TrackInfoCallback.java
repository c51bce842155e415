/*
 * Handles a tag lookup result for one AudioItem: the item supplies title and description, the
 * TrackInfo supplies artist, album and year, and dialog 2 is then shown.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * A null TrackInfo empties artist, album and year rather than keeping old values.
 */
final class Audio230321TrackInfoCallback implements TrackInfoCallback { final Audio230321 activity; final AudioItem item; Audio230321TrackInfoCallback(Audio230321 audio, AudioItem audioItem) { activity = audio; item = audioItem; } @Override public final void onTrackInfo(final TrackInfo info) { activity.removeDialog(3); activity.trackInfoTask = null; activity.trackInfoTitle = item.title; if (info != null) { activity.trackInfoArtist = info.artist; activity.trackInfoAlbum = info.album; activity.trackInfoYear = info.year; } else { activity.trackInfoArtist = ""; activity.trackInfoAlbum = ""; activity.trackInfoYear = ""; } activity.trackInfoShoutcast = ""; activity.trackInfoDescription = item.description; activity.trackInfoScrollY = 0; activity.showingTrackInfo = true; activity.trackInfoItem = null; activity.showDialog(2); } }
