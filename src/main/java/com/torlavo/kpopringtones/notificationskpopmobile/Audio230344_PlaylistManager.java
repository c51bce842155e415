/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and keeps the result in a static field that other code in the process reads. Each action
 * from onHandleIntent sets a status, which setStatus stores both in a field and in
 * SharedPreferences, so the static helpers can query it from any ContextWrapper without a service
 * instance. Outcomes go out as broadcasts: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. CANCEL is acted on in onStartCommand, which marks the running loader
 * and expander, and the worker checks those marks after its work. EXPAND and SAVE both work on
 * currentPlaylist, so it must first be set by a successful LOAD or by setCurrentPlaylist.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230344_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; replaced only after a successful LOAD or
	 * EXPAND, or by setCurrentPlaylist, and a failed action leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile; it is
	 * also the value sent in the STATUS extra of error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save, and read from the main thread by onStartCommand and onDestroy
	 * to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the load was cancelled, and the
	 * status then tells which; a cancelled, non-failed loader takes neither branch, so status
	 * stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return null;

		Playlist playlist = null;

		try {
			// Read before open, so the age is measured from when the load began.
			long currentTime = System.currentTimeMillis();

			loader.open(this, filePath);

			if (!loader.isCancelled() && !loader.isFailed()) {
				long age = currentTime - loader.timestamp;

				// A maxAge of 0 or less disables the age check. A negative age (timestamp later
				// than now) counts as stale. With the default 86400000 ms (24 h), a cache written
				// 25 h ago gives STALE.
				if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Reached only after the age check, so a stale file's content is never read.
				playlist = loader.read(this);

				setStatus(PlaylistStatus.FRESH);
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component; gives
	 * UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus loadStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager", MODE_PRIVATE);

		if ((settings != null) && (settings.contains("STATUS"))) {
			String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * An empty or null path or a null playlist writes nothing and reports ERROR_SAVING; a
	 * successful save broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (playlist == null || (filePath == null) || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The loader now wraps the playlist being saved; onDestroy leaves it alone while status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filePath);

			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filePath);
			this.sendBroadcast(broadcastIntent);

		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
	}

	/**
	 * commit writes synchronously, so once this returns, loadStatus in another component sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;

		// Persist status in SharedPreferences
		SharedPreferences settings = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the status at call time, so every caller sets the status first.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null)
			broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filePath);
		if (playlistId != null)
			broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(broadcastIntent);
	}


	// Static helper functions

	static boolean isExpanding(ContextWrapper cw) {
		return (loadStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = loadStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = loadStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}


	// IntentService interface methods

	public Audio230344_PlaylistManager () {
		super("Audio230344_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy with an earlier
		// intent, which is why CANCEL has to be handled here to reach running work.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super and reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING) {
			// Mark a loader that is still working as cancelled.
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		Playlist localPlaylist;
		final String action = intent.getAction();

		// Load the playlist file.
		if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filePath = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
			// With the default of 86400000 ms, a file older than 24 hours is rejected as STALE.
			long maxAge = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if ((filePath == null) || ("".equals(filePath))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath, null);
				return;
			}

			Playlist playlist = loadPlaylist(filePath, maxAge);
			// Cancellation wins over success: a playlist loaded just before the cancel is dropped
			// and CANCELLED_LOADING is reported instead.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filePath, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filePath);
					this.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is the reason set by loadPlaylist, for example STALE or NOT_FOUND.
				broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filePath);
				this.sendBroadcast(broadcastIntent);
			}

		} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Taken once into a local, so a later setCurrentPlaylist does not change the playlist
			// being expanded.
			localPlaylist = currentPlaylist;

			if (localPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = localPlaylist.id;

			// Obtain expansion parameters
			int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filePath = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
			// An empty path turns saving off; a null path passes this test, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filePath) && intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			Playlist playlist;
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, localPlaylist.id);
				return;
			} else if (localPlaylist != null) {
				Resources res = this.getResources();

				if (res == null)
					playlist = null;
				else {
					expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);

					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// The four arrays go to the expander together, and build returns a new
						// Playlist with the same id and name.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				}
			} else {
				playlist = null;
			}

			// Checked after expanding, so a cancel that arrives during expansion discards the
			// result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so receivers
					// already read the expanded playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					this.sendBroadcast(broadcastIntent);
				}

				// The save runs on the same worker call, after the EXPANDED broadcast, and moves
				// status on to SAVING.
				if (saveAfterExpanding) {
					// Save the playlist to a file.
					savePlaylist(playlist, filePath);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again itself; a null currentPlaylist ends as ERROR_SAVING
			// with an error broadcast.
			setStatus(PlaylistStatus.SAVING);

			localPlaylist = currentPlaylist;
			String filePath = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");

			// Save the playlist to a file.
			savePlaylist(localPlaylist, filePath);
		} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
}
