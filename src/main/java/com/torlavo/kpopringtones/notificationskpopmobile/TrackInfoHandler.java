/*
 * Callback from a stream-metadata task that passes a result, together with the stored item, to the
 * activity's showTrackInfo; for error codes -1 and -3 it keeps the returned HTML in the activity's
 * lastBadHtml, and it ignores any other code.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

    final class TrackInfoHandler implements StreamMetadataTask.TrackCallback
    {
      private final Audio230312 mActivity;
      private final AudioItem mItem;

      TrackInfoHandler(final Audio230312 activity, final AudioItem item)
      {
        mActivity = activity;
        mItem = item;
      }

      @Override public final void onTrackInfo(final TrackInfo2 trackInfo)
      {
        mActivity.showTrackInfo(mItem, trackInfo);
      }

      @Override public final void onError(String html, final int error)
      {
        switch (error)
        {
          default:
            break;
          case -3:
          case -1:
            // store last bad html
            mActivity.lastBadHtml = html;
            break;
        }
      }
    }
