/*
 * Callback given to StreamMetadataTask for one AudioItem: on success it passes the item and its
 * TrackInfo2 to the owner's showTrackInfo; on error it stores the message in the owner's
 * lastBadHtml for codes -3 and -1 and ignores any other code.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

final class Audio230348TrackCallback implements StreamMetadataTask.TrackCallback
    {

    	final Audio230348 owner;
        final AudioItem item;   // 音楽アイテム

        // コンストラクタ
        Audio230348TrackCallback(Audio230348 audio230348, AudioItem audioitem)
        {
            super();
            owner = audio230348;
            item = audioitem;
        }

    	/**
    	 *    正常に終了した場合の処理
    	 */
        @Override
        public final void onTrackInfo(TrackInfo2 trackinfo2)
        {
            owner.showTrackInfo(item, trackinfo2);
        }

    	/**
    	 *    エラーが発生した場合の処理
    	 */
        @Override
        public final void onError(String s, int i)
        {
        	// エラーコードが-3または-1の場合のみ
        	if (i == -3 || i == -1)
                {
        			owner.lastBadHtml = s;    // エラーメッセージセット
                }
        }
    }
