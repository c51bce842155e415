/*
 * Runnable that closes dialog 3 on the given Audio230284 and clears its pending task and item. It
 * sets the info fields to the item's title and description, blanks artist, album, year and
 * shoutcast, resets the scroll and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230284ShowTrackInfoRunnable
  implements Runnable
{
  final Audio230284 audio;
  final AudioItem item;

  Audio230284ShowTrackInfoRunnable(Audio230284 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.currentTask = null;
    this.audio.currentItem = null;
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoShoutcast = "";
    this.audio.infoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
