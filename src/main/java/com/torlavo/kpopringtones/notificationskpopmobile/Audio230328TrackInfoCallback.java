/*
 * Handles a finished track-info lookup for one item. It closes dialog 3 and clears
 * currentLoadTask. It copies the item's title and description, plus the artist, album and year
 * from the result, into Audio230328's fields, then opens dialog 2 to show them.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

        final class Audio230328TrackInfoCallback 
        implements TrackInfoCallback
        {
            final Audio230328 audio;
            final AudioItem item;

            Audio230328TrackInfoCallback(
                    final Audio230328 value,
            final AudioItem item)
            {
                this.audio = value;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(final TrackInfo ti)
            {
                audio.removeDialog(3);
                audio.currentLoadTask = null;
                audio.trackInfoTitle = item.title;
                // A null result still opens the dialog, with artist, album and year blanked so
                // values from a previous item don't remain.
                if (ti != null)
                {
                    audio.trackInfoArtist = ti.artist;
                    audio.trackInfoAlbum = ti.album;
                    audio.trackInfoYear = ti.year;
                }
                else
                {
                    audio.trackInfoArtist = "";
                    audio.trackInfoAlbum = "";
                    audio.trackInfoYear = "";
                }
                // The shoutcast field is cleared on every call, whatever the result.
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;
                // Fields are all set before the scroll offset is reset and the dialog opens, so the
                // dialog shows the new values from its top.
                audio.trackInfoScrollY = 0;
                audio.showingTrackInfo = true;
                // pendingItem is cleared once its info is about to be shown.
                audio.pendingItem = null;
                audio.showDialog(2);
            }
        }
