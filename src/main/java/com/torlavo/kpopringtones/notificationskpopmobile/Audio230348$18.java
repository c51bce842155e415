package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230348$18
        implements Runnable
    {

    	final Audio230348 owner;
        final AudioItem item;


        // コンストラクタ
        Audio230348$18(Audio230348 audio230348, AudioItem audioitem)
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
            Audio230348.access$5100(owner);
            Audio230348.access$5300(owner);
            // The fields are filled the same way as when track info is received, but every track
            // field is left empty.
            owner.songTitle = item.title;    // 曲名を取得してセット
            owner.trackName = "";
            owner.trackUri = "";
            owner.thumbnail = "";
            owner.extraInfo = "";
            owner.previewUrl = item.previewUrl;    // PreviewURLを取得してセット
            Audio230348.access$4900(owner);
            // The flag is set before dialog 2 is shown.
            owner.trackInfoLoaded = true;
            owner.showDialog(2);
        }
    }
