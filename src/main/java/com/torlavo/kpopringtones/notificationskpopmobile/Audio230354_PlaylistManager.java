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
 * Background service that loads, expands and saves the current playlist.
 */
public class Audio230354_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives one service instance and is shared with getCurrentPlaylist
	 * and setCurrentPlaylist callers in the same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Held here as well as in preferences: broadcasts read this field, while the static status
	 * queries read preferences because they have no service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL in onStartCommand sets this, and this class never resets it, so this service
	 * instance treats every later load or expand as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Gets the current in-memory playlist for this service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the playlist from file to memory if it is not too old
	 *
	 * @param filename     The playlist file to load.
	 * @param cut_off_time If positive, the maximum age in milliseconds of the saved playlist.
	 * @return If the playlist was loaded successfully, the new playlist, otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long cut_off_time) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader reports cancellation or an error without throwing, null is
				// returned; on cancellation the status stays LOADING, as the caller set it, and on
				// an error it is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: saved 25 hours ago with the default cut-off of 86,400,000 ms gives
					// an age of 90,000,000, so the playlist is STALE.
					long age = now - loader.timestamp;
					// A negative age means the saved time is later than now, and it is treated as
					// stale too. A cut-off of zero or less skips this test.
					if (cut_off_time > 0 && (age < 0 || age > cut_off_time)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the play list manager's status from shared preferences.
	 *
	 * @return The status read, or unknown.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String status_name = null;
		// Same preference file and key that setStatus writes; the two must stay in step. With no
		// STATUS stored, UNKNOWN is returned.
		SharedPreferences prefs = context.getSharedPreferences(
			"com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager",
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status_name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(status_name);
		}
		return status;
	}

	/**
	 * Set the current playlist to this one.
	 *
	 * @param newPlaylist The playlist to set.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		Audio230354_PlaylistManager.currentPlaylist = newPlaylist;
	}

	/**
	 * Saves a playlist to file.
	 *
	 * @param playlist The playlist to save, from the current in-memory playlist.
	 * @param filename The file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Bad input fails before any loader is made, reporting ERROR_SAVING with whatever filename
		// was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so receivers that query the status see it.
				setStatus(PlaylistStatus.SAVED);

				Intent completeIntent = new Intent();
				completeIntent.setAction(
					"com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.broadcast.PLAYLIST_SAVED");
				completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completeIntent.putExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
					filename);
				sendBroadcast(completeIntent);

			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Writes the play list management status to persistent storage.
	 * Copes with a null value from shared preferences edit.
	 *
	 * @param newStatus The status to write.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it for the STATUS extra.
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the static status queries see the new value once
				// this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error status for a playlist that could not load or save or expand,
	 * with the status enum name and, when given, the file or playlist ID.
	 *
	 * @param filename   The filename of a playlist that could not be loaded or saved.
	 * @param playlistID The playlist ID of a playlist that could not be expanded.
	 */
	private void broadcastError(String filename, String playlistID) {

		// Callers must call setStatus before this, since the STATUS extra comes from the current
		// status field.
		Intent errorIntent = new Intent();
		errorIntent.setAction(
			"com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
			"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
			status.name());
		if (filename != null) {
			errorIntent.putExtra(
				"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(
				"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
				playlistID);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Returns true if the play list manager status is expanding.
	 *
	 * @param context The service context.
	 * @return True only if the current status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the play list manager status is loading or expanding.
	 *
	 * @param context The service context.
	 * @return True only if the current status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the play list manager status is saving or expanding.
	 *
	 * @param context The service context.
	 * @return True only if the current status is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates the service with its worker thread name.
	 */
	public Audio230354_PlaylistManager() {
		super("Audio230354_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Cancels a running load unless a save is in progress, and cancels a running expansion.
	 */
	@Override
	public void onDestroy() {
		// cancel the loader only if loading - not if it's saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// no point cancelling the expander if expanding is not active (i.e. done or not run)
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This service is an asynchronous IntentService, so it's OK to block
	 * for a while processing the intent
	 *
	 * @param intent The intent that triggered the service, with its action and "extras".
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.action.LOAD"
				.equals(action)) {
				// Stored before reading the extras, so isLoading is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");

				// The default of 86,400,000 ms is 24 × 60 × 60 × 1000, one day. Zero or less turns
				// the age check off.
				long cut_off_time = intent.getLongExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = null;
				playlist = loadPlaylist(filename, cut_off_time);

				// A CANCEL can arrive on the main thread during the load; any of these flags turns
				// the result into CANCELLED_LOADING even when a playlist was read.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {

							Intent completeIntent = new Intent();
							completeIntent.setAction(
								"com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.broadcast.PLAYLIST_LOADED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so PLAYLIST_LOADED receivers get the new
							// playlist from getCurrentPlaylist.
							currentPlaylist = playlist;
							completeIntent.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
								filename);
							sendBroadcast(completeIntent);
						}

					} else {
						// the loader returned null if the playlist was too old or could not be read

						Intent notLoaded = new Intent();
						notLoaded.setAction(
							"com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						notLoaded.putExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
							status.name());
						notLoaded.putExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
							filename);
						sendBroadcast(notLoaded);
					}

				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.action.EXPAND"
				.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist updated = null;
				// Snapshot of the static, so the expansion works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist orig = currentPlaylist;

				if (orig != null) {
					// Kept so error broadcasts name the playlist that was being expanded.
					String old_id = orig.id;

					boolean saveAfter = false;

					int id_array = intent.getIntExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					int names_array = intent.getIntExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					int description_array = intent.getIntExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int type_array = intent.getIntExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) &&
						intent.getBooleanExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false)) {
						saveAfter = true;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;

					} else {
						if (orig != null) {

							Resources res = getResources();
							if (res != null) {
								// The result keeps the original ID and title, and the lines below
								// copy its description, source and category.
								expander = new Playlist.PlaylistExpander(orig.id, orig.name);
								if (expander != null) {
									String[] ids = res.getStringArray(id_array);
									String[] names = res.getStringArray(names_array);
									String[] descriptions = res.getStringArray(description_array);
									String[] types = res.getStringArray(type_array);

									expander.description = orig.description;
									expander.source = orig.source;
									expander.category = orig.category;
									updated = expander.expand(ids, names, descriptions, types).build();
								}
							}
						}
					}

					// Cancellation wins: CANCELLED_EXPANDING is reported even when a playlist was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_id);

					} else if (updated != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (updated != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
								"com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the static is replaced before the broadcast goes
							// out.
							currentPlaylist = updated;
							expandedIntent.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
								updated.id);
							sendBroadcast(expandedIntent);
						}

						// The save runs after EXPANDED is broadcast, so a save failure adds an
						// ERROR broadcast and does not undo the expansion.
						if (saveAfter) {
							savePlaylist(updated, filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, old_id);
					}

				} else {
					// No playlist in memory, so the error carries neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.action.SAVE"
				.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// Saves whatever the static holds now; a null playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.action.CANCEL"
				.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive, before queued intents are processed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread as each intent arrives, while onHandleIntent takes intents
		// one at a time on the worker, so a cancel reaches work already running.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230354.PlaylistManager.action.CANCEL"
				.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
