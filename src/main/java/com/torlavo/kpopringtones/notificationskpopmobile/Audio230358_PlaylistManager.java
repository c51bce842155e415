/*
 * An IntentService that loads, expands and saves a single playlist shared through a static field.
 * Work intents run one at a time on the service's worker thread: LOAD reads a file into
 * currentPlaylist, EXPAND builds a new playlist from resource string arrays on top of the current
 * one and can then save it, and SAVE writes currentPlaylist to a file. Each step writes its status
 * both to a field and to SharedPreferences, so the static helpers can report progress from any
 * context. Results go out as broadcasts. CANCEL is acted on in onStartCommand so that it reaches
 * work already running.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService，负责加载、扩展和保存播放列表
 */
public class Audio230358_PlaylistManager extends IntentService {

	//The extra for the FILENAME passed to this IntentService in the Intent extra
	/** 意图附加项：播放列表文件名 */
	final static String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";

	/**
	 * The extra for the Intent info for the playlist ID
	 */
	final static String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";

	//files / titles / descriptions / track types resource ids
	final static String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each resource id extra names a string array. EXPAND reads the files, titles, descriptions
	 * and track types ids and passes the arrays to the expander in that order.
	 */
	final static String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** 意图附加项：当前状态 */
	final static String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

	/** 意图附加项：扩展后是否保存 */
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** 意图附加项：播放列表文件允许的最大年龄（毫秒） */
	final static String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";

	//broadcast actions sent by this Intent Service
	public final static String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //playlist could not be loaded (missing, stale or unreadable)
	/**
	 * Sent only after loader.save succeeds, with EXTRA_FILENAME set to the saved file.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries the expanded playlist's id in EXTRA_PLAYLIST_ID.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the current status name in EXTRA_STATUS, plus the filename and playlist id when the
	 * caller has them.
	 */
	public final static String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.ERROR";

	/** 这个IntentService 静态类变量 operates on static data，所以一次应该仅加载一个播放列表*/
	private static Playlist currentPlaylist = null;
	/**
	 * Stays null until a load or expand succeeds or setCurrentPlaylist is called. A failed load or
	 * expand keeps the previous value.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** 扩展 */
	private static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.action.EXPAND";
	/** 加载 */
	private static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.action.LOAD";
	/** 保存 */
	private static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.action.SAVE";
	/** 取消 */
	private static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.action.CANCEL";

	/** SharedPreferences 文件名 */
	private static final String PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager";

	/** 取消 */
	private volatile boolean cancelled;

	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio230358_PlaylistManager() {
		super("Audio230358_PlaylistManager");
	}

	// 播放列表文件的读写器
	private volatile Playlist.PlaylistLoader loader;

	/** 展开器 */
	private volatile Playlist.PlaylistExpander expander;

	/** 状态 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Open and read a playlist file
	 * @param filename
	 * @param maxageMilisecs
	 * @return the playlist, or null if it is missing, stale or could not be read
	 */
	private Playlist loadPlaylist(String filename, long maxageMilisecs) {
		// Only the fresh branch assigns a result. On every other path the caller gets null and
		// reads the reason from the saved status.
		Playlist playlist = null;

		// The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
		// while open or read runs on the worker thread.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				//记录开始时间
				long startTime = System.currentTimeMillis();
				loader.open(this, filename);

				// A cancelled or failed open returns null. A failed open saves ERROR_LOADING; a
				// cancelled one leaves the status to the caller.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;

				} else {
					// Example: the load starts at 1000 and the file timestamp is 400, so age is
					// 600. With a max age of 500 the playlist is STALE. A negative age means the
					// timestamp is later than the start. A max age of 0 or less turns the check
					// off.
					long age = startTime - loader.timestamp;
					// 文件过旧或时间数值错误时视为过期
					if (maxageMilisecs > 0 && ((age < 0 || age > maxageMilisecs))) {
						//保存状态：老旧的
						saveStatus(PlaylistStatus.STALE);

					} else { //载入时
						// Only a fresh file is read. The stale path saves STALE and returns null
						// without reading.
						playlist = loader.read(this);
						//保存状态：新鲜的
						saveStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfEx) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				saveStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx) {
				ioEx.printStackTrace();
				//保存状态：错误 加载
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * 读取状态
	 * @param context
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been saved yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context
				.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// saveStatus stores enum names, so valueOf maps the value back to the same constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This replaces the playlist that later EXPAND and SAVE intents work on.
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist. This can be a playlist expanded from resources, or one loaded earlier
	 * @param filename
	 * @param playlist
	 */
	private void savePlaylist(Playlist playlist, String filename ) {
		// A null playlist or an empty filename fails at once with ERROR_SAVING. The error
		// broadcast includes the filename only when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			//保存状态：错误 保存
			saveStatus(PlaylistStatus.ERROR_SAVING);
			//广播 错误
			broadcastError(filename, null);

		} else {
			//保存状态：正在 保存
			saveStatus(PlaylistStatus.SAVING);

			// The field now holds a saving loader. onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					//保存状态：己保存
					saveStatus(PlaylistStatus.SAVED);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);

					// Returning here skips the error reporting below. That reporting is reached
					// only when save throws IOException.
					return; //成功保存

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} else {
				return;
			}

			// The save threw IOException.
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * 保存状态
	 * @param newStatus
	 */
	private void saveStatus(PlaylistStatus newStatus) {
		// The field is set first so that broadcastError and the NOT_LOADED extra read this value.
		// commit writes synchronously, so readStatus in other components sees the new value at
		// once.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// The "STATUS" key must match the one readStatus reads.
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is the status most recently saved by the caller, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		//广播意图给所有广播接收者
		sendBroadcast(errorIntent);
	}

	/**
	 * These helpers read the stored status, not the service's field, so they work without a
	 * running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = null;
		readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus readStatus = null;
		readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A loader that is pending or running is cancelled by setting its state directly. It is
		// skipped while saving so that a save in progress is not cut off.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			//取消 加载
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			//取消 展开
			expander.cancel();
		}

		//传播到基类
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The action string picks the branch. An intent with an unknown or null action does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				//保存状态: 正在 装载
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86,400,000 ms is 24 × 60 × 60 × 1000, which is one day.
				long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					//保存状态：错误 加载
					saveStatus(PlaylistStatus.ERROR_LOADING);
					//广播（错误）
					broadcastError(filename, null);

				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilisecs);

					// Cancellation is checked before the result. A playlist read after a cancel is
					// dropped, and CANCELLED_LOADING overrides the status loadPlaylist saved.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						//保存状态：加载中 取消
						saveStatus(PlaylistStatus.CANCELLED_LOADING);
						//广播（错误）
						broadcastError(filename, null);

					} else if (playlist == null) { //未能加载播放列表
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);

					} else if (playlist != null) {
						// The shared playlist is replaced only on success.
						currentPlaylist = playlist;

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				//保存状态：正在 扩展
				saveStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// The playlist is read once, so the id, name and author used below all come from
				// the same playlist even if the static field changes.
				Playlist onStartIntentPlaylist = currentPlaylist;
				String currentPlaylistId = null;

				boolean save = false;

				if (onStartIntentPlaylist != null) {
					currentPlaylistId = onStartIntentPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the extra set to true and a filename that is not empty. A
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					//展开 名单
					if (cancelled) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, onStartIntentPlaylist.id);
						// A cancel that arrived earlier stops the work before any resources are
						// read.
						return;

					} else if (onStartIntentPlaylist != null) {
						final Resources resources = getResources();

						if (resources != null) {
							// The expander is stored in a field so that CANCEL or onDestroy can
							// call cancel on it during expand.
							expander = new Playlist.PlaylistExpander(onStartIntentPlaylist.id, onStartIntentPlaylist.name);
							if (expander != null) {
								final String[] fileValues = resources.getStringArray(filesResId);
								final String[] titleValues = resources.getStringArray(titlesResId);
								final String[] descriptionValues = resources.getStringArray(descriptionsResId);
								final String[] trackTypeValues = resources.getStringArray(trackTypesResId);

								expander.author = onStartIntentPlaylist.author;
								//用资源数组中的曲目扩展播放列表
								playlist = expander
										.expand(fileValues, titleValues, descriptionValues, trackTypeValues)
										.build();
							}
						}
					}

					// Cancellation is tested before a null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);

					} else if (playlist == null) { //广播：扩展错误
						saveStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);

					} else if (playlist != null) {
						//保存状态：扩展
						saveStatus(PlaylistStatus.EXPANDED);

						// The shared playlist is set before the broadcast so that receivers
						// calling getCurrentPlaylist get the expanded one.
						currentPlaylist = playlist;

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcastIntent);

						if (save) {
							// Saving after the EXPANDED broadcast overwrites the status with
							// SAVING, and then with SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}

				} else {
					// 没有当前播放列表可扩展
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no current playlist, so the error has neither a filename nor an id.
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist uses whatever currentPlaylist holds when this intent is handled,
				// not when it was sent.
				saveStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// 取消在 onStartCommand 中处理
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// 取消操作
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives, ahead of
				// queued work. The flag stays set for the rest of this service instance, so later
				// LOAD and EXPAND intents also end as cancelled.
				cancelled = true;

				if (loader != null) {
					//取消 加载
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					//取消 扩展
					expander.cancel();
				}

				//停下来
				stopSelf();
			}
		}

		// super still queues the intent, so CANCEL also reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
