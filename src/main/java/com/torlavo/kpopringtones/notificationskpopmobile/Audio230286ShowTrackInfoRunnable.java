/*
 * Runnable that closes dialog 3 on the given Audio230286 and clears its info task and track info
 * item. It sets the track info fields to the item's title and description, blanks artist, album,
 * year and shoutcast, resets the scroll and shows dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230286ShowTrackInfoRunnable
  implements Runnable
{
  final Audio230286 audio;
  final AudioItem item;

  Audio230286ShowTrackInfoRunnable(Audio230286 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.trackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
