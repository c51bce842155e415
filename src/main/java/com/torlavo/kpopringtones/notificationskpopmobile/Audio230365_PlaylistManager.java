package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread. The volatile fields let the main thread see and cancel the running job.
 * The status is also written to shared preferences so that other components can read it through
 * readStatus.
 */
public class Audio230365_PlaylistManager extends IntentService {

	/** The application-level Playlist object */
	private static Playlist currentPlaylist;

	/** Reference to the loader, so that it can be accessed from other threads */
	private volatile Playlist.PlaylistLoader loader;

	/** Reference to the expander, so that it can be accessed from other threads */
	private volatile Playlist.PlaylistExpander expander;

	/** The current status of the manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Indicates whether the manager has been cancelled */
	private volatile boolean cancelled;

	// =========================================
	// Constructor
	// =========================================

	/** Constructor */
	public Audio230365_PlaylistManager() {

		// IntentService uses this name for its worker thread.
		super("Audio230365_PlaylistManager");
	}

	// =========================================
	// Loading and Saving
	// =========================================

	/**
	 * Load a playlist from file.
	 *
	 * @param filename Name of the playlist file (no path).
	 * @param maxAgeMillis Maximum allowable age of playlist in milliseconds.
	 * All playlists over the specified age will be regarded as invalid.
	 * @return A Playlist object. If loading failed, the Playlist object will be null and the
	 * status variable will be set with an error indicator.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Every failure path returns null. The status then gives the reason, except on cancel or
		// finish, where it is left unchanged and the caller checks the cancel flags.
		Playlist playlist = null;

		// Kept in a field so that onStartCommand and onDestroy can cancel an active load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		// FileNotFoundException must be caught before IOException because it is a subclass; the
		// reverse order would not compile.
		try {
			// Load the playlist
			long now = System.currentTimeMillis();
			// The timestamp is taken before the load, so time spent loading does not count toward
			// the age.
			loader.open(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				// If the loader was cancelled or has failed, then return,
				// with playlist still null.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}

			// Evaluate the age of the playlist
			long age = now - loader.timestamp;
			// A maxAgeMillis of zero or less turns off the age check. With the default of 86400000
			// ms (24 h), a file updated 25 h ago has an age of 90000000 ms and is reported STALE.
			if (maxAgeMillis > 0) {
				// A negative age means the timestamp is later than now, and it is also treated as
				// stale.
				if (age < 0 || age > maxAgeMillis) {
					// Playlist is stale
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}

			// Read the playlist
			playlist = loader.read(this);
			// FRESH is set only after read has returned without throwing.
			setStatus(PlaylistStatus.FRESH);

		} catch (FileNotFoundException e) {
			// If the playlist cannot be found, then return null and
			// set the status.
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			// Error, cannot load the playlist
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Save a playlist to file.
	 *
	 * @param playlist The playlist to save.
	 * @param filename Name of the playlist file (no path).
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null or empty filename fails before any loader is created. The error broadcast then
		// carries no filename, or an empty one.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Write the playlist to file
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader from an earlier load. onDestroy does not cancel it while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the successful outcome
			Intent intent1 = new Intent();
			intent1.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent1.addCategory(Intent.CATEGORY_DEFAULT);
			intent1.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
					filename);
			sendBroadcast(intent1);
			// This return skips the error path below, so that path runs only after an IOException.
			return;

		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// =========================================
	// Playlist
	// =========================================

	/**Get a reference to the current Playlist*/
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/** Store a reference to the current Playlist*/
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	// =========================================
	// Status
	// =========================================

	/**
	 * Get the current status of the PlaylistManager, as stored in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {

		// Returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String value = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// Only names written by setStatus are stored, so they map back to a constant. A
				// string matching no constant would make valueOf throw.
				status = PlaylistStatus.valueOf(value);
			}
		}

		return status;
	}

	/**
	 * Set the status code of the PlaylistManager. Can be used to determine
	 * whether the PlaylistManager is in the process of loading/saving.
	 */
	private void setStatus(PlaylistStatus status) {

		// The field is set first so that broadcasts from this instance carry the new value. commit
		// writes synchronously, so readStatus sees the change as soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error and the current value of status.
	 * Used to update the user interface.
	 *
	 * @param filename Name of the playlist file, or null if no playlist is involved.
	 * @param playlistId ID of the Playlist item, or null if the file is involved.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent1 = new Intent();
		intent1.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.ERROR");
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent1.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent1.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		sendBroadcast(intent1);
	}

	// =========================================
	// Convenience Methods
	// =========================================

	/**
	 * Report whether the PlaylistManager is in the process of expanding the playlist.
	 *
	 * Note: the status is only updated once the EXPAND intent is handled by the
	 * PlaylistManager. So only use this method where it is certain that
	 * the PlaylistManager is not busy with an unrelated task. For other cases, use
	 * readStatus.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {

		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Report whether the PlaylistManager is in the process of loading or expanding the playlist.
	 *
	 * Note: the status is only updated once the LOAD intent is handled by the
	 * PlaylistManager. So only use this method where it is certain that the manager
	 * is not busy with an unrelated task. For other cases, use readStatus.
	 */
	static boolean isLoading(ContextWrapper wrapper) {

		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Report whether the PlaylistManager is in the process of saving or expanding the playlist.
	 *
	 * Note: the status is only updated once the SAVE intent is handled by the
	 * PlaylistManager. So only use this method where it is certain that the manager
	 * is not busy with an unrelated task. For other cases, use readStatus.
	 */
	static boolean isSaving(ContextWrapper wrapper) {

		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// =========================================
	// Lifecycle
	// =========================================

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// An in-progress save is left running when the service is destroyed. Only loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// =========================================
		// Setup
		// =========================================

		if (intent == null) {
			// If the intent is null, return
			return;
		}

		// Extract the action from the intent
		String action = intent.getAction();

		// =========================================
		// Load
		// =========================================

		if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.action.LOAD"
				.equals(action)) {
			// Set before validation, so readers see LOADING as soon as this intent is picked up.
			setStatus(PlaylistStatus.LOADING);

			// Extract the data from the intent
			String filename = intent.getStringExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
			// If the extra is absent, the limit is 24 hours (86400000 ms).
			long maxAgeMillis = intent.getLongExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (filename == null || "".equals(filename)) {
				// If there is no filename, then return
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist from storage
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED. The expander counts too,
			// including one left from an earlier EXPAND.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Broadcast the unsuccessful outcome
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;

			} else if (playlist == null) {
				// Broadcast the unsuccessful outcome
				Intent intent2 = new Intent();
				intent2.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason set in loadPlaylist, for example STALE or NOT_FOUND.
				intent2.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
						status.name());
				intent2.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent2);
				return;
			}

			// Broadcast the successful outcome
			if (playlist != null) {
				Intent intent1 = new Intent();
				intent1.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced only after a successful load.
				currentPlaylist = playlist;
				intent1.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent1);
			}
			return;
		}

		// =========================================
		// Save
		// =========================================

		else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.action.SAVE"
				.equals(action)) {
			// Saves whatever currentPlaylist holds at this moment. If it is null, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			// Extract the data from the intent
			String filename = intent.getStringExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");

			// Write the playlist to file
			savePlaylist(currentPlaylist, filename);
			return;
		}

		// =========================================
		// Expand
		// =========================================

		else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.action.EXPAND"
				.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy keeps the source fixed even if setCurrentPlaylist is called during
			// expansion.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist == null) {
				// There is no playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = sourcePlaylist.id;

			// Extract the data from the intent
			int filesResId = intent.getIntExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// A null filename passes this check, so saving can be requested without a name.
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);
			}

			// Expand the playlist
			Playlist playlist = null;
			if (cancelled) {
				// If the PlaylistManager is cancelled, then continue
				// with the playlist still null
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;

			} else if (sourcePlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
							sourcePlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Broadcast the outcome of the operation
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;

			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// Broadcast the successful outcome
				if (playlist != null) {
					Intent intent1 = new Intent();
					intent1.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast, so receivers calling getCurrentPlaylist get
					// the expanded playlist.
					currentPlaylist = playlist;
					intent1.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					sendBroadcast(intent1);
				}

				// Save the playlist to file if required
				if (saveAfterExpanding) {
					// Runs after the EXPANDED broadcast and moves the status on to SAVING, then
					// SAVED or ERROR_SAVING, with its own broadcast.
					savePlaylist(playlist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}

			return;
		}

		// =========================================
		// Cancel
		// =========================================

		if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.action.CANCEL"
				.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Catch the cancel action
		if (intent != null) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// This runs on the main thread, so it can stop a job already running on the
				// worker. Intents sent to onHandleIntent are only reached after the current job
				// finishes. The flag is never cleared in this class, so it lasts for the life of
				// this service instance.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy follows and cancels whatever loader or expander is still active.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
