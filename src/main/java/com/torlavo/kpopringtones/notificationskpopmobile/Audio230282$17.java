package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230282$17
  implements TrackInfoCallback
{
  final Audio230282 this$0;
  final AudioItem val$item;

  Audio230282$17(Audio230282 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 closes first, and dialog 2 opens only after every field is filled.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // Missing info leaves artist, album and year as empty strings, never null. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    // showingTrackInfo is set before pendingItem is cleared and showDialog(2) runs.
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
  }
}
