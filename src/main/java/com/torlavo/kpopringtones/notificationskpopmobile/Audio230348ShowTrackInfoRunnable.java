/*
 * Used when track details are not fetched: it closes dialog 3, fills the owner's track-info fields
 * from the AudioItem alone with empty artist, album, year and shoutcast, then opens dialog 2.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230348ShowTrackInfoRunnable
        implements Runnable
    {

    	final Audio230348 owner;
        final AudioItem item;


        // コンストラクタ
        Audio230348ShowTrackInfoRunnable(Audio230348 audio230348, AudioItem audioitem)
        {
            super();
            owner = audio230348;
            item = audioitem;
        }

    	/**
    	 *    トラック情報無しで表示する場合の処理
    	 */
        @Override
        public final void run()
        {
        	//  ダイアログを消す
            owner.removeDialog(3);
            // Clearing infoTask and pendingTrack before showDialog(2) leaves no request marked as
            // outstanding on the owner.
            owner.infoTask = null;
            owner.pendingTrack = null;
            owner.trackInfoTitle = item.title;    // 曲名を取得してセット
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;    // 説明を取得してセット
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
