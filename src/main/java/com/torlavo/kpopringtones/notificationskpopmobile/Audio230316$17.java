package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230316$17 implements TrackInfoCallback {
  final Audio230316 this$0;

  final AudioItem val$item;

  @Override
  public void onTrackInfoLoaded(TrackDetails details) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this$0.removeDialog(3);
    Audio230316.access$5100(this$0);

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
    Audio230316.access$4900(this$0);
    // The flag is set before access$5300 and showDialog run.
    this$0.showingTrackInfo = true;
    Audio230316.access$5300(this$0);
    this$0.showDialog(2);
  }

  Audio230316$17(Audio230316 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }
}
