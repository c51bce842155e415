/*
 * Connects a StreamMetadataTask to the Audio230328 screen for one item. Track info is passed to
 * showTrackInfo together with that item. For an error with response code -1 or -3, the returned
 * HTML is kept in the activity's lastBadHtml field, and any other code is ignored.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

        final class Audio230328TrackCallback 
        implements StreamMetadataTask.TrackCallback
        {
            final Audio230328 audio;
            final AudioItem item;

            Audio230328TrackCallback(
                    final Audio230328 value,
            final AudioItem item)
            {
                this.audio = value;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(final TrackInfo2 trackInfo)
            {
                audio.showTrackInfo(item, trackInfo);
            }

            @Override
            public final void onError(String html, int responseCode)
            {
                // Only these two codes store the HTML; lastBadHtml keeps its previous value for
                // every other code.
                switch (responseCode)
                {
                case -1: 
                case -3: 
                    audio.lastBadHtml = html;
                    break;
                }
            }
        }
