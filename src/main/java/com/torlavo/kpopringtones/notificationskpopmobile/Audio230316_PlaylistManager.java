/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a playlist file into a
 * static playlist shared across the process, EXPAND rebuilds that playlist from four string-array
 * resources, and SAVE writes it back to a file. Each step reports its outcome by broadcast,
 * carrying the file name or playlist id, and error broadcasts also carry the status name. Every
 * status change is also written to private SharedPreferences, so other components can poll it
 * through the static query methods without binding to the service. CANCEL is acted on in
 * onStartCommand rather than from the queue: it sets a flag and stops the current loader or
 * expander.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230316_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
		"com.torlavo.kpopringtones.notificationskpopmobile.Audio230316.PlaylistManager.action.";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String EXTRA_FILENAME =
		"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Equals 86,400,000 ms. LOAD uses it when the intent has no max-age extra; a max age of zero
	 * or less turns the freshness check off entirely.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
	public static final String EXTRA_PLAYLIST_ID =
	"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PREFIX =
		"com.torlavo.kpopringtones.notificationskpopmobile.Audio230316.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
		"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String PREFS_NAME =
		"com.torlavo.kpopringtones.notificationskpopmobile.Audio230316.PlaylistManager";
	/**
	 * Key inside the prefs file that holds the name of the most recent PlaylistStatus.
	 */
	private static final String PREFS_PLAYLIST_STATUS = "STATUS";

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist. LOAD and EXPAND replace it on success, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. Once cancelled is set, it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * In-memory copy of the latest status, which broadcasts read. setStatus also keeps the
	 * persisted copy in step for getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio230316_PlaylistManager() {
		super("Audio230316_PlaylistManager");
	}


	static Playlist getLoadedPlaylist() { return loadedPlaylist; }


	/**
	 * Returns UNKNOWN when the prefs file is unavailable or no status has been written yet.
	 * Otherwise the stored name is converted back to the enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(PREFS_PLAYLIST_STATUS, status.name())
			);
		}

		return status;
	}


	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(ctxWrapper);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}

		return loadingOrExpanding;
	}


	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(ctxWrapper);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}

		return savingOrExpanding;
	}


	static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }


	/**
	 * Error broadcasts always carry the current status name, so receivers can tell which stage
	 * failed. The file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			error.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(error);
	}


	/**
	 * Returns null unless the file is found, opened and fresh enough. In that case the status
	 * becomes FRESH. Otherwise it becomes STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when
	 * the loader was cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge_millis) {
		Playlist playlist = null;
		// The loader is kept in the field so that onStartCommand and onDestroy can cancel it while
		// open is running.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				long startTime_millis = System.currentTimeMillis();
				playlistLoader.open(this, fileName);

				if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
					// For example, with a max age of 86,400,000 and a stored timestamp 90,000,000
					// ms before startTime, the age exceeds the limit and the playlist becomes
					// STALE without being read. A timestamp later than startTime gives a negative
					// age, which is also treated as stale.
					long age_millis = startTime_millis - playlistLoader.timestamp;

					if (maxAge_millis > 0 && (age_millis < 0 || age_millis > maxAge_millis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}


	@Override
	public void onCreate() { super.onCreate(); }


	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is left untouched so the write is not cut off. A
		// pending or running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// The status is persisted as LOADING first, so isLoadingOrExpanding reports true for
			// the whole attempt.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge_millis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);

				if (playlistFile == null || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
				else {
					Playlist playlist = loadPlaylist(playlistFile, maxAge_millis);

					// Cancellation takes priority over the load result. A cancelled expander left
					// over from an earlier EXPAND also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
						(playlistExpander != null && playlistExpander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					}
					else if (playlist == null) {
						// Covers stale, not found and failed loads. The status extra tells
						// receivers which of these applied.
						Intent notLoaded = new Intent();
						notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(EXTRA_STATUS, status.name());
						notLoaded.putExtra(EXTRA_FILENAME, playlistFile);
						sendBroadcast(notLoaded);
					}
					else {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before broadcasting, so a receiver
							// calling getLoadedPlaylist sees the new one.
							loadedPlaylist = playlist;
							loaded.putExtra(EXTRA_FILENAME, playlistFile);
							sendBroadcast(loaded);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;

				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The id is captured before the shared playlist can be replaced, so error
					// broadcasts carry the id of the playlist that was being expanded.
					String playlistId = loadedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name forces saving off. A null name with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpanding = (
						"".equals(playlistFile) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else {
						Resources resources = (playlist == null ? null : getResources());
						playlist = null;

						if (resources != null) {
							// The new expander reuses the loaded playlist's id and name and copies
							// its description and author. The four arrays supply the per-track
							// data that expand consumes.
							playlistExpander = new Playlist.PlaylistExpander(
								loadedPlaylist.id, loadedPlaylist.name);

							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId), 
									titles = resources.getStringArray(titlesResId), 
									descriptions = resources.getStringArray(descriptionsResId), 
									trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.author = loadedPlaylist.author;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrives during expand is reported as CANCELLED_EXPANDING even
					// if expand returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent expanded = new Intent();
								expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before the
								// broadcast and before any save. The save therefore writes the
								// expanded version, and its outcome goes out as a separate
								// broadcast.
								loadedPlaylist = playlist;
								expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(expanded);

								if (saveAfterExpanding) {
									savePlaylist(playlist, playlistFile);
								}
							}
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared. If none is loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, onStartCommand will handle ACTION_CANCEL
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each start arrives, before the intent is queued. That
		// lets a cancel reach work already running on the worker thread. The CANCEL intent is
		// still queued afterwards, where onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}


	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, a null file name and an empty file name all give the same ERROR_SAVING
		// broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one that wraps the playlist to write, so a later
			// cancel or destroy acts on this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(BROADCAST_PLAYLIST_SAVED);
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(saved);
				}
				catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}


	/**
	 * The in-memory field is updated first, then the prefs. commit writes synchronously, so the
	 * stored status is already visible when a following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}


}
