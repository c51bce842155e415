/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. A load reads a file through PlaylistLoader and keeps the result in
 * the static currentPlaylist. An expand builds a new playlist from four string-array resources
 * through PlaylistExpander, replaces currentPlaylist with it and can then save it, while a save
 * writes currentPlaylist to a file. Every step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through the static helpers. Outcomes go out
 * as broadcasts whose actions start with PREFS_NAME. A CANCEL intent is acted on in onStartCommand
 * on the main thread, where it flags the running loader or expander.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistExpander;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230347_PlaylistManager extends IntentService
{

    /////////// 定数 ////////////

    private static final String PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230347.PlaylistManager";

    /**
     * Each action is PREFS_NAME plus a suffix, e.g. PREFS_NAME + ".action.LOAD", and
     * onHandleIntent matches the incoming action against these with equals.
     */
    private static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

    /**
     * Extra keys use their own fixed prefix rather than PREFS_NAME, so intents must use these
     * exact constants.
     */
    private static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // 1日
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;


    /////////// メンバー変数 ////////////

	private static Playlist currentPlaylist = null;

    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send it, and onDestroy reads it. It is volatile because onDestroy runs on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and every save; onStartCommand and onDestroy read it on the main
     * thread to cancel it.
     */
    private volatile PlaylistLoader loader;
    /**
     * Set only by an expand and never reset to null; the load branch of onHandleIntent also tests
     * its isCancelled().
     */
    private volatile PlaylistExpander expander;
    /**
     * Once a CANCEL sets this, it is never cleared, so for the rest of this service instance every
     * load ends as CANCELLED_LOADING and every expand returns early.
     */
    private volatile boolean cancelRequested;


    //////////////////////////////////////////////
    /////////// コンストラクタ ////////////////////
    //////////////////////////////////////////////

    public Audio230347_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio230347_PlaylistManager");
    }


    //////////////////////////////////
    /////////// メソッド 1 ////////////
    //////////////////////////////////

	// 現在読み込み中のPlaylistオブジェクト取得
	static Playlist getCurrentPlaylist() {
		// The field is static, so the playlist outlives any one service instance; it is null until
		// a load or expand succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	// PlaylistLoaderを使ってファイルを読み込む
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {

		// The loader is stored in the field before open() so that a CANCEL arriving on the main
		// thread can mark it cancelled mid-load.
		loader = new PlaylistLoader();
		// The result stays null on every path except a fresh, uncancelled, non-failed read.
		Playlist playlist = null;
		if (loader != null){
			try {
				// The time is taken before open(), so age is measured from when the load started.
				final long now = System.currentTimeMillis();

				// ロードを実行
				loader.open(this, filename);

				// If the load was cancelled, the status stays LOADING and null is returned, and
				// the caller reports the cancellation. A failed load sets ERROR_LOADING.
				if (!loader.isCancelled()    // キャンセルされておらず
						&& !loader.isFailed()      // 読み込みに失敗してもいない場合
				) {
					final long age = now - loader.timestamp;   // 最終更新日時からの経過時間
					// With the default limit of 86400000, a file 90000000 ms old is STALE; a
					// timestamp 1000 ms in the future gives age -1000 and is STALE too; a limit of
					// 0 or less accepts any age.
					if (maxAgeMillis <= 0l || (age >= 0l && age <= maxAgeMillis)) {   // 経過時間の上限が無い、もしくはファイルが未来の時刻ではなく"maxAgeMillis"以内の経過時間の場合

						// Playlistオブジェクトを生成
						playlist = loader.read(this);
						// FRESH is set only after read() returns, so an IOException from read()
						// ends in ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);   // ステータスセット

					} else {
						// "maxAgeMillis"を超える経過時間のため、ファイルは"古い"と判断
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {   // 指定したファイルが見つからない場合
				// FileNotFoundException is a subclass of IOException, so Java requires this catch
				// to come first; the missing file then gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {   // その他の場合
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// 共有プリファレンスからステータス取得
	static PlaylistStatus getStatus(ContextWrapper context) {

		// Returns UNKNOWN when no status has ever been stored; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// 今現在の共有プリファレンスを取得
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// "STATUS"がセットされていたら、ステータスを返す
		if (sp != null && sp.contains("STATUS")) status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	// 現在読み込み中のPlaylistオブジェクトをセット
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// PlaylistLoaderを使ってPlaylistを保存
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails at once; the error broadcast carries
		// the filename only when it is non-null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {

			// SAVING is set here too because the expand branch calls this method directly;
			// onDestroy needs it to avoid cancelling the save's loader.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					// commit() finishes before the broadcast is sent, so a receiver that calls
					// getStatus already sees SAVED.
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(PREFS_NAME + ".broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// 共有プリファレンスにステータスをセット
	private void setStatus(PlaylistStatus stat) {

		// The field is set first and commit() writes synchronously, so getStatus from any
		// component returns the new value once this returns.
		status = stat;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", stat.name());
				e.commit();
			}
		}
	}

	// エラーが発生しだことを報告
	private void broadcastError(String filename, String playlistId) {

		Intent i = new Intent();
		i.setAction(PREFS_NAME + ".broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is the field's current value, so every caller sets the failure status
		// before calling this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	// 伸張中かどうか
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// 読み込み中、もしくは伸張中かどうか
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// These helpers read shared preferences, not the field, so callers need only a
		// ContextWrapper and no service instance.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// 保存中、もしくは伸張中かどうか
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


    //////////// Override メソッド ////////////
    
    // ＊＊＊＊＊ ADDITIONAL OVERRIDE ＊＊＊＊＊
    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for each queued intent in order; a null intent does nothing.
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename check so isLoadingOrExpanding is true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                String cfName = filename;

                // ファイル名が指定されていない場合
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(cfName, null);
                    return;
                }

                // ファイルを読み込み
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // リクエストがキャンセルされていた場合
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // A cancel wins over any result: even if a playlist was read, it is dropped
                    // and currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(cfName, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(PREFS_NAME + ".broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, uncancelled load replaces currentPlaylist; the status
                        // stays FRESH.
                        currentPlaylist = loadedPlaylist;
                        i.putExtra(EXTRA_FILENAME, cfName);
                        sendBroadcast(i);
                    }
                } else {

                    // ステータスをインテントエクストラにセット
                    Intent i = new Intent();
                    i.setAction(PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status sent is whatever loadPlaylist last set, e.g. NOT_FOUND for a
                    // missing file or STALE for one that is too old.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, cfName);
                    sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // A local copy keeps the expansion on one playlist even if the static field
                // changes meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {

                    final String playlistId = playlistToExpand.id;
                    // All four ids must be supplied: a missing one defaults to 0, which is not a
                    // valid resource id, and getStringArray throws Resources.NotFoundException for
                    // it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" with the flag true gives false, so nothing is saved; a
                    // null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (!cancelRequested) {

                        Resources res = getResources();
                        if (playlistToExpand != null && res != null) {

                            // PlaylistExpanderインスタンス生成
                            expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            // The expander sits in the field before expand() runs, so a CANCEL on
                            // the main thread can call cancel() on it mid-expansion.
                            if (expander != null) {

                                // Playlist各値に対応するリソースを取得
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // PlaylistExpanderオブジェクトに各値をセット: Playlistオブジェクトの値をセット
                                expander.author = playlistToExpand.author;

                                // PlaylistExpander expanded playlist
                                expandedPlaylist   // expandメソッド呼び出し
                                        = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();   // buildメソッド呼び出し
                            }
                        }

                    } else {   // キャンセルされていた場合

                        // The cancel came before expansion started, so this reports with the
                        // playlist id and returns without touching currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }


                    // リクエストがキャンセルされていた場合
                    if (expander != null && expander.isCancelled()) {
                        // This test comes before the result check, so a cancel during expand() is
                        // reported even when build() returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        // EXPANDED is stored before the broadcast and before any save, which then
                        // moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {

                            Intent i = new Intent();
                            i.setAction(PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist means a later ACTION_SAVE writes the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(i);
                        }

                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {   // 伸張されなかった場合

                        // Reached when getResources() returned null or build() produced null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {   // Playlistが無い場合

                    // With no current playlist there is neither a filename nor an id to put in the
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Unless its input is rejected, savePlaylist stores SAVING again before writing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // キャンセルはonStartCommandで処理済み
            }
        }
    }

    // ＊＊＊＊＊ ADDITIONAL OVERRIDE ＊＊＊＊＊
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // ＊＊＊＊＊ ADDITIONAL OVERRIDE ＊＊＊＊＊
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each intent arrives, before the worker thread gets to it, so
        // a CANCEL takes effect at once instead of waiting behind a running load or expand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // The cancel intent is still passed to super, which queues it, and onHandleIntent
                // does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // ＊＊＊＊＊ ADDITIONAL OVERRIDE ＊＊＊＊＊
    @Override
    public void onDestroy() {

        // Load and save share the loader field, so the status is what keeps an in-progress save
        // from being cancelled.
        if (status != PlaylistStatus.SAVING &&   // 読み込み、伸張のみキャンセルリクエストを出す
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
