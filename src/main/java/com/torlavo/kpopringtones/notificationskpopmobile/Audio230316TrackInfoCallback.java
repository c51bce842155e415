/*
 * Receives the tag lookup result for one AudioItem (Audio230316.tagsCallback creates it) and
 * copies the item's title and description plus any artist, album and year into the activity, then
 * shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230316TrackInfoCallback implements TrackInfoCallback {
  final Audio230316 activity;

  final AudioItem item;

  @Override
  public void onTrackInfo(TrackInfo details) {
    activity.removeDialog(3);
    activity.infoTask = null;

    activity.trackInfoTitle = item.title;
    // A null result empties the three tag fields so no earlier track's values remain.
    if (details != null) {
      activity.trackInfoArtist = details.artist;
      activity.trackInfoAlbum = details.album;
      activity.trackInfoYear = details.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    // The flag is set before the pending track is cleared and showDialog runs.
    activity.showingTrackInfo = true;
    activity.pendingTrack = null;
    activity.showDialog(2);
  }

  Audio230316TrackInfoCallback(Audio230316 audio, AudioItem item) {
    activity = audio;
    this.item = item;
  }
}
