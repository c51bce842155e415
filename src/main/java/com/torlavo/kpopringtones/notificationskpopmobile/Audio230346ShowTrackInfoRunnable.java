/*
 * Opens dialog 2 for an item when no track details were fetched: it removes dialog 3, clears the
 * lookup task and pending item, and takes only title and description from the item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230346ShowTrackInfoRunnable implements Runnable {
   final Audio230346 audio;
   final AudioItem item;

   Audio230346ShowTrackInfoRunnable(Audio230346 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // Empty strings rather than null, so no details from an earlier track remain.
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
