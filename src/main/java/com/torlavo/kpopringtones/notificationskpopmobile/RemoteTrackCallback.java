/*
 * Relays metadata lookup results for one AudioItem back to the Audio230307 activity: track info is
 * passed on with that item, and some error messages are stored on the activity.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class RemoteTrackCallback implements StreamMetadataTask.TrackCallback
{
  @Override
  public final void onTrackInfo(TrackInfo2 trackinfo)
  {
    // Pairs the result with the item captured when this callback was built.
    activity.showTrackInfo(item, trackinfo);
  }

  @Override
  public final void onError(String message, int code)
  {
    switch(code)
    {
      default:
        return;

      // Only codes -1 and -3 keep the message in badHtml; every other code is ignored.
      case -1: 
      case -3: 
        activity.badHtml = message;
        return;
    }
  }

  RemoteTrackCallback(Audio230307 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  private final Audio230307 activity;
  private final AudioItem item;
}
