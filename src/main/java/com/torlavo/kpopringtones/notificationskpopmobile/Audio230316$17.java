package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230316$17 implements TrackInfoCallback {
  final Audio230316 this$0;

  final AudioItem val$item;

  @Override
  public void onTrackInfo(TrackInfo details) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this$0.removeDialog(3);
    this$0.infoTask = null;

    this$0.trackInfoTitle = val$item.title;
    // With null details, artist, album and year become empty strings instead of null.
    if (details != null) {
      this$0.trackInfoArtist = details.artist;
      this$0.trackInfoAlbum = details.album;
      this$0.trackInfoYear = details.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }

    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    // The flag is set before the pending track is cleared and showDialog runs.
    this$0.showingTrackInfo = true;
    this$0.pendingTrack = null;
    this$0.showDialog(2);
  }

  Audio230316$17(Audio230316 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
}
