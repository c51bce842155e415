package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230348$17 implements TrackInfoCallback
    {

    	final Audio230348 owner;
        final AudioItem item;

        // コンストラクタ
        Audio230348$17(Audio230348 audio230348, AudioItem audioitem)
        {
            super();
            owner = audio230348;
            item = audioitem;
        }

    	/**
    	 *    正常に終了した場合の処理
    	 */
        @Override
        public final void onTrackInfoReceived(TrackInfo trackinfo)
        {
    		//  ダイアログを消す
            owner.removeDialog(3);
            Audio230348.access$5100(owner);

            // The title always comes from the item.
            owner.songTitle = item.title;    // 曲名を取得してセット
            if (trackinfo != null)
            {
                owner.trackName = trackinfo.name;    // 名前を取得してセット
                owner.trackUri = trackinfo.uri;    // URIを取得してセット
                owner.thumbnail = trackinfo.thumbnail;    // サムネイルを取得してセット
            } else
            {
                // When no track info is received, the track fields are cleared to empty strings so
                // that no values from an earlier track remain.
                owner.trackName = "";
                owner.trackUri = "";
                owner.thumbnail = "";
            }
            owner.extraInfo = "";
            owner.previewUrl = item.previewUrl;    // PreviewURLを取得してセット
            Audio230348.access$4900(owner);
            // The flag is set only after every field has been filled and before dialog 2 is shown.
            owner.trackInfoLoaded = true;
            Audio230348.access$5300(owner);
            owner.showDialog(2);
        }
    }
