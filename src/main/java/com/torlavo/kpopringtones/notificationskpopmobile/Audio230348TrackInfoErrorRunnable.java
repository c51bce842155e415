package com.torlavo.kpopringtones.notificationskpopmobile;

import android.widget.Toast;

/**
 * This runs when track info can't be fetched. It removes dialog 3 and shows a long toast.
 */
final class Audio230348TrackInfoErrorRunnable
        implements Runnable
    {

    	final Audio230348 owner;

        // コンストラクタ
        Audio230348TrackInfoErrorRunnable(Audio230348 audio230348)
        {
            super();
            owner = audio230348;
        }

    	/**
    	 *    エラーが発生した場合の処理
    	 */
        @Override
        public final void run()
        {
        	//  ダイアログを消す
            owner.removeDialog(3);
            // メッセージ表示
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
