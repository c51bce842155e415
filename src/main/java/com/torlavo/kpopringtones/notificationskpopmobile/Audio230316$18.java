package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230316$18
  implements Runnable
{
  final Audio230316 this$0;
  final AudioItem val$item;

  @Override
  public void run()
  {
    // Title and description come from the item, and the other track fields are emptied. Here
    // the pending track is cleared before the fields are set.
    this$0.removeDialog(3);
    this$0.infoTask = null;
    this$0.pendingTrack = null;
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Audio230316$18(Audio230316 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }
}
