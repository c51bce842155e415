/*
 * Receives the track-info result for one AudioItem, copies it into the owning Audio230346 and
 * shows dialog 2, after removing dialog 3 and clearing trackInfoTask; title and description always
 * come from the item.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230346TrackInfoCallback implements TrackInfoCallback {
   final Audio230346 audio;
   final AudioItem item;

   Audio230346TrackInfoCallback(Audio230346 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      this.audio.trackInfoTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year to empty strings, and the Shoutcast field is
      // emptied either way.
      if (trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.trackInfoItem = null;
      this.audio.showDialog(2);
   }
}
