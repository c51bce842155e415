package com.torlavo.kpopringtones.notificationskpopmobile;

/**
 * Only reasons -3 and -1 record the url in lastBadHtml. All other reasons are ignored.
 */
final class Audio230321TrackCallback implements StreamMetadataTask.TrackCallback { final Audio230321 activity; final AudioItem item; Audio230321TrackCallback(Audio230321 audio, AudioItem audioItem) { activity = audio; item = audioItem; } @Override public final void onTrackInfo(TrackInfo2 info) { activity.showTrackInfo(item, info); } @Override public final void onError(String url, int reason) { switch (reason) { case -3 : case -1 : activity.lastBadHtml = url; break; } } }
