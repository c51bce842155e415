/*
 * Runnable that removes dialog 3 and opens dialog 2 for the item, filling the activity's
 * track-info fields from the item's title and description only and clearing the artist, album,
 * year and shoutcast fields.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

  final class AsyncTrackInfoError implements Runnable
  {
    private final Audio230312 mActivity;
    private final AudioItem  mItem;

    AsyncTrackInfoError(final Audio230312 activity, final AudioItem item)
    {
      mActivity = activity;
      mItem = item;
    }

    @Override
    public final void run()
    {
      mActivity.removeDialog(3);
      mActivity.infoTask = null;
      mActivity.currentItem = null;
      mActivity.trackInfoTitle = mItem.title;
      mActivity.trackInfoArtist = "";
      mActivity.trackInfoAlbum = "";
      mActivity.trackInfoYear = "";
      mActivity.trackInfoShoutcast = "";
      mActivity.trackInfoDescription = mItem.description;
      // Reset to 0 so the stored scroll position starts at the top for this item.
      mActivity.trackInfoScrollY = 0;
      mActivity.showingTrackInfo = true;
      mActivity.showDialog(2);
    }
  }
