package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230286$18
  implements Runnable
{
  final Audio230286 audio;
  final AudioItem item;

  Audio230286$18(Audio230286 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Same outcome as a null TrackInfo. Only the item's title and description are shown, and every
   * other info field is cleared before dialog 2 opens.
   */
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio230286.access$5100(this.audio);
    Audio230286.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    Audio230286.access$4900(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
