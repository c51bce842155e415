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
    Audio230282.access$5100(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // Missing info leaves artist, album and year as empty strings, never null. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio230282.access$4900(this.this$0);
    // trackInfoLoaded is set before access$5300 and showDialog(2) run.
    this.this$0.trackInfoLoaded = true;
    Audio230282.access$5300(this.this$0);
    this.this$0.showDialog(2);
  }
}
