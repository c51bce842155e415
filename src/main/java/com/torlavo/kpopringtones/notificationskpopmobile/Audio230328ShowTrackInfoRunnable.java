/*
 * Handles the no-lookup path for Audio230328. It closes dialog 3, drops currentLoadTask and
 * pendingItem, copies title and description from the item into the track info fields, and then
 * opens dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

        /**
         * Shows dialog 2 with only the item's own title and description, without any looked-up
         * artist, album or year.
         */
        final class Audio230328ShowTrackInfoRunnable 
        implements Runnable
        {
            final Audio230328 audio;
            final AudioItem item;

            Audio230328ShowTrackInfoRunnable(
                    final Audio230328 value,
            final AudioItem object)
            {
                this.audio = value;
                this.item = object;
            }

            @Override
            public final void run()
            {
                audio.removeDialog(3);
                audio.currentLoadTask = null;
                audio.pendingItem = null;
                audio.trackInfoTitle = item.title;
                // Artist, album, year and shoutcast get empty strings rather than null, which
                // replaces whatever a previous item left in them.
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;
                // The scroll offset goes back to 0 and showingTrackInfo becomes true before
                // showDialog(2), so both hold when the dialog reads them.
                audio.trackInfoScrollY = 0;
                audio.showingTrackInfo = true;
                audio.showDialog(2);
            }
        }
