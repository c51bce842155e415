/*
 * Callback that takes a fetched TrackInfo and shows it. It removes dialog 3, copies the item's
 * title and description and the result's artist, album and year into the activity's track-info
 * fields, and then opens dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

  final class AsyncTrackInfoHandler implements TrackInfoCallback
  {
    private final Audio230312 mActivity;
    private final AudioItem  mItem;

    AsyncTrackInfoHandler(final Audio230312 activity, final AudioItem item)
    {
      mActivity = activity;
      mItem = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
      // The fields are filled before the dialog's scroll offset is reset, which in turn runs
      // before the dialog is shown.
      mActivity.removeDialog(3);
      mActivity.infoTask = null;
      mActivity.trackInfoTitle = mItem.title;
      if (trackInfo != null)
      {
        mActivity.trackInfoArtist = trackInfo.artist;
        mActivity.trackInfoAlbum = trackInfo.album;
        mActivity.trackInfoYear = trackInfo.year;
      }
      else
      {
        // A null result still opens the dialog, with empty metadata, rather than leaving it
        // closed.
        mActivity.trackInfoArtist = "";
        mActivity.trackInfoAlbum = "";
        mActivity.trackInfoYear = "";
      }
      mActivity.trackInfoShoutcast = "";
      mActivity.trackInfoDescription = mItem.description;
      mActivity.trackInfoScrollY = 0;
      mActivity.showingTrackInfo = true;
      mActivity.currentItem = null;
      mActivity.showDialog(2);
    }
  }
