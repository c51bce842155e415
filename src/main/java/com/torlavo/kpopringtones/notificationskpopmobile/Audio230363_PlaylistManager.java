/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file through a
 * loader and checks its age, EXPAND builds a new playlist from four string-array resources using
 * the in-memory current playlist as its source, and SAVE writes the current playlist to a file.
 * Each step records its progress as a PlaylistStatus, both in a field and in private shared
 * preferences, so the static isLoading, isExpanding and isSaving checks can read it from another
 * component. Results go out as broadcasts in the default category carrying filename, playlist id
 * or status extras. A CANCEL intent is acted on in onStartCommand on the main thread, so it can
 * reach a loader or expander that is already running.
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

public class Audio230363_PlaylistManager extends IntentService {
	private static final String
			PACKAGE_NAME
			= "com.torlavo.kpopringtones.notificationskpopmobile.Audio230363";

	// Extras use the app package without the class prefix
	private static final String
			EXTRA_PACKAGE_NAME
			= "com.torlavo.kpopringtones.notificationskpopmobile";

	/**
	 * Intent actions handled by this service; they are built on PACKAGE_NAME, which keeps the
	 * class prefix, unlike the extras.
	 */
	private static final String
			LOAD_ACTION
			=
			PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	private static final String
			EXPAND_ACTION
			=
			PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	private static final String
			SAVE_ACTION
			=
			PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	private static final String
			CANCEL_ACTION
			=
			PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent back to listeners, each with CATEGORY_DEFAULT added.
	 */
	private static final String
			LOADED_ACTION
			=
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String
			NOT_LOADED_ACTION
			=
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String
			EXPANDED_ACTION
			=
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String
			SAVED_ACTION
			=
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String
			ERROR_ACTION
			=
			PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";

	private static final String
			FILENAME_EXTRA
			=
			EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	/**
	 * Maximum file age in milliseconds for LOAD; zero or negative means no limit, and an absent
	 * extra means one day.
	 */
	private static final String
			MAX_AGE_EXTRA
			=
			EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String
			PLAYLIST_ID_EXTRA
			=
			EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String
			STATUS_EXTRA
			=
			EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	/**
	 * Resource ids of string arrays read during EXPAND; an absent extra reads as 0.
	 */
	private static final String
			FILES_RES_EXTRA
			=
			EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String
			TITLES_RES_EXTRA
			=
			EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String
			DESCRIPTIONS_RES_EXTRA
			=
			EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String
			TRACK_TYPES_RES_EXTRA
			=
			EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Boolean asking EXPAND to save its result under FILENAME_EXTRA afterwards.
	 */
	private static final String
			SAVE_EXTRA
			=
			EXTRA_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the last status, read back by getStatus from any component.
	 */
	static final String
			SHARED_PREFS_NAME
			=
			PACKAGE_NAME + ".PlaylistManager";
	static final String
			STATUS_PREF
			=
			"STATUS";

	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and is shared with
	 * callers of getCurrentPlaylist; it lives only as long as the process.
	 */
	private static Playlist currentPlaylist = null; // not persisted
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus
			.UNKNOWN;

	public Audio230363_PlaylistManager() {
		super("Audio230363_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the load finished without cancellation or failure and the file is within
	 * maxAge. If the loader fails without throwing, the status is ERROR_LOADING; if it is
	 * cancelled, the status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// mark this loader cancelled while open runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System
						.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillis = now - loader.timestamp;

					// Example: with maxAge 86,400,000 a file 90,000,000 ms old is STALE and null
					// is returned; an age below zero is also STALE unless maxAge is zero or less,
					// which accepts any age.
					if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException nofile) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Defaults to UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus
				.UNKNOWN;
		final SharedPreferences savedValues = context
				.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (savedValues != null) {
			if (savedValues.contains(STATUS_PREF)) {
				status = PlaylistStatus
						.valueOf(savedValues
								.getString(STATUS_PREF, PlaylistStatus
										.UNKNOWN
										.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist source) {
		currentPlaylist = source;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; success returns early, before that tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent success = new Intent();
				success.setAction(SAVED_ACTION);
				success.addCategory(Intent.CATEGORY_DEFAULT);
				success.putExtra(FILENAME_EXTRA, filename);
				sendBroadcast(success);
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Synchronously sets status
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences savedValues = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (savedValues != null) {
			final SharedPreferences.Editor editor = savedValues.edit();

			if (editor != null) {
				editor.putString(STATUS_PREF, status.name());
				// commit writes before returning, unlike apply, so a getStatus call made right
				// after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as STATUS_EXTRA; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(ERROR_ACTION);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(STATUS_EXTRA, status.name());

		if (filename != null) {
			error.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId != null) {
			error.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		sendBroadcast(error);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus
				.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and isSaving also counts it as saving.
		return (status == PlaylistStatus
				.LOADING || status == PlaylistStatus
				.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus
				.SAVING || status == PlaylistStatus
				.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// On teardown a pending or running loader is marked cancelled unless status is SAVING, and
		// a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time in order, so a SAVE queued after an EXPAND sees the
		// expanded playlist as current.
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION
					.equals(action)) {
				// LOADING is stored before the filename check, so a request without a filename
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(FILENAME_EXTRA);
				final long
						expiredInMillis =
						intent.getLongExtra(MAX_AGE_EXTRA, 1 * 24 * 60 * 60 * 1000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, expiredInMillis);

					// Any cancel source wins over the load result, even when a playlist was read,
					// and the current playlist is then left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander
							.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent loaded = new Intent();
							loaded.setAction(LOADED_ACTION);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loaded.putExtra(FILENAME_EXTRA, filename);
							sendBroadcast(loaded);
						}
					} else {
						// The status extra tells listeners why nothing loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent notLoaded = new Intent();
						notLoaded.setAction(NOT_LOADED_ACTION);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra(STATUS_EXTRA, status.name());
						notLoaded.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(notLoaded);
					}
				} else {
					// no filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND_ACTION
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static current playlist, so a LOAD or an earlier
				// EXPAND must have set it; otherwise the result is ERROR_EXPANDING with no id.
				Playlist source = currentPlaylist;

				if (source != null) {
					final String statusPlaylistId = source.id;
					final Resources resources = getResources();
					final int filesId = intent
							.getIntExtra(FILES_RES_EXTRA, 0);
					final int titlesId = intent
							.getIntExtra(TITLES_RES_EXTRA, 0);
					final int descriptionsId = intent
							.getIntExtra(DESCRIPTIONS_RES_EXTRA, 0);
					final int typesId = intent
							.getIntExtra(TRACK_TYPES_RES_EXTRA, 0);
					final String saveFilename = intent
							.getStringExtra(FILENAME_EXTRA);
					// An absent filename is null, not empty, so it passes this test and
					// savePlaylist then reports ERROR_SAVING.
					final boolean
							save =
							!"".equals(saveFilename) && intent
									.getBooleanExtra(SAVE_EXTRA, false);
					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null && resources != null) {
						// Kept in the field so CANCEL or onDestroy can cancel it during expand.
						expander = new Playlist.PlaylistExpander(source.id, source.name);

						if (expander != null) {
							// An id of 0 from an absent extra is not a valid resource, and
							// getStringArray throws Resources.NotFoundException for it.
							final String[]
									data =
									resources.getStringArray(filesId);
							final String[]
									titles =
									resources.getStringArray(titlesId);
							final String[]
									descriptions =
									resources.getStringArray(descriptionsId);
							final String[]
									types =
									resources.getStringArray(typesId);

							// Metadata not taken by the constructor is copied from the source
							// before expanding.
							expander.description = source.description;
							expander.author = source.author;
							expander.category = source.category;
							playlist = expander.expand(data, titles, descriptions, types).build();
						}
					}

					// A cancelled expander discards any built playlist; statusPlaylistId still
					// carries the source id for the error broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, statusPlaylistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent expanded = new Intent();
							expanded.setAction(EXPANDED_ACTION);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							expanded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							sendBroadcast(expanded);
						}

						// The save runs only after EXPANDED has been broadcast, so listeners see
						// EXPANDED before SAVED or the save error.
						if (save) {
							savePlaylist(playlist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, statusPlaylistId);
					}
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION
					.equals(action)) {
				// SAVING is stored before savePlaylist validates its input; savePlaylist stores it
				// again when the input is valid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(FILENAME_EXTRA);

				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_ACTION
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before IntentService queues the intent, so CANCEL reaches work
		// already running instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();

			if (CANCEL_ACTION
					.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stops the service at once, which calls onDestroy; IntentService then drops
				// intents still queued.
				stopSelf();
			}
		}

		// CANCEL is still passed on and queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
