/*
 * Shows a fetched TrackInfo for one AudioItem: it closes dialog 3, clears infoTask and
 * pendingTrack, takes title and description from the item and artist, album and year from the
 * result, then opens dialog 2 with showingTrackInfo set.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230348TrackInfoCallback implements TrackInfoCallback
    {

    	final Audio230348 owner;
        final AudioItem item;

        // コンストラクタ
        Audio230348TrackInfoCallback(Audio230348 audio230348, AudioItem audioitem)
        {
            super();
            owner = audio230348;
            item = audioitem;
        }

    	/**
    	 *    正常に終了した場合の処理
    	 */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
    		//  ダイアログを消す
            owner.removeDialog(3);
            owner.infoTask = null;

            owner.trackInfoTitle = item.title;    // 曲名を取得してセット
            // A null result still opens the dialog, with artist, album and year as empty strings
            // rather than null.
            if (trackinfo != null)
            {
                owner.trackInfoArtist = trackinfo.artist;    // アーティストを取得してセット
                owner.trackInfoAlbum = trackinfo.album;    // アルバムを取得してセット
                owner.trackInfoYear = trackinfo.year;    // 年を取得してセット
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;    // 説明を取得してセット
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.pendingTrack = null;
            owner.showDialog(2);
        }
    }
