/*
 * Runs playlist work on a background worker one intent at a time: LOAD reads a playlist file with
 * an age limit, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. LOAD and EXPAND put their result in the static current playlist,
 * which later EXPAND and SAVE calls read, and EXPAND can chain into a save. Every step records a
 * status both in a field and in private shared preferences, so other components can read it
 * through getStatus and the isXxx helpers. Results and errors go out as broadcasts. A CANCEL
 * intent is handled in onStartCommand, which marks the active loader or expander as cancelled and
 * then stops the service.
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

/**
 * Playlist Service
 * 
 */
public class Audio230335_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist set by LOAD or EXPAND stays readable through getCurrentPlaylist
	 * after this service instance is destroyed; it is also the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist; // Current playlist in-memory
	
	/**
	 * Mirrors the value that setStatus writes to shared preferences; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read this field, not the stored copy.
	 */
	private volatile PlaylistStatus              status         = PlaylistStatus.UNKNOWN;         // Current status of the service
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * change them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader     playlistStore; // Playlist being loaded or saved
	private volatile Playlist.PlaylistExpander   playlistExpander;
	/**
	 * Set by a CANCEL intent and never reset in this class, so any later LOAD or EXPAND handled by
	 * this instance reports a cancellation.
	 */
	private volatile boolean                     cancelled;

	/**
	 * Playlist Service
	 */
	public Audio230335_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audio230335_PlaylistManager");
	}

	/**
	 * @return Current in-memory playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlistFileName Filename to load
	 * @param maxPlaylistAgeMillis Maximum age of playlist to load from cache (in ms), if older than this it will return null and set the status to STALE
	 * @return Playlist loaded from a file, or null, in which case the playlist status is reported by {@link #status}
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long maxPlaylistAgeMillis) {
		Playlist result = null;

		// Stored in the field before opening, so a CANCEL arriving during open or read can mark
		// this loader cancelled.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before open, so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				playlistStore.open(this, playlistFileName);

				// Returns null; a failure sets ERROR_LOADING, and onHandleIntent reports a
				// cancellation.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (playlistStore.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result; // null
				}

				final long age = now - playlistStore.timestamp;
				// With the default limit of 86400000 ms, a timestamp 25 hours old gives age
				// 90000000, which is over the limit, so the result is STALE. A timestamp in the
				// future (negative age) is also STALE. A limit of 0 or less skips the check.
				if ((maxPlaylistAgeMillis > 0) && ((age < 0) || (age > maxPlaylistAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// The file is read only after the age check passes, so a stale file is never
				// parsed.
				result = playlistStore.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or NOT_FOUND could never be set.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}

		return result;
	}

	/**
	 * @return True if the specified status has a current playlist load or expand operation 
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		// Reads the persisted status rather than an instance field, so any context can check it
		// without a reference to the running service.
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return True if the specified status has a current playlist save or expand operation 
	 */
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return True if the specified status has a current playlist expand operation 
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return Current status of the service
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = cw.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager",  Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			// The stored string is an enum name written by setStatus; valueOf throws on any other
			// value.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * @param newCurrentPlaylist Current playlist
	 */
	static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	/**
	 * Save a playlist
	 * @param playlist Playlist to save
	 * @param playlistFileName Filename to save the playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		// A null playlist (for example, SAVE before any LOAD or EXPAND) or a null or empty
		// filename ends as ERROR_SAVING without touching the file system.
		if ((playlist == null) || (playlistFileName == null) || ("".equals(playlistFileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
		else {
			// For SAVE intents the status is already SAVING; when called after EXPAND, this moves
			// it from EXPANDED to SAVING.
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field while saving; onDestroy leaves a loader alone while the status is
			// SAVING, but a CANCEL intent still marks it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, playlistFileName);

				// SAVED is stored before the broadcast, so receivers calling getStatus already see
				// it.
				setStatus(PlaylistStatus.SAVED);	
				final Intent resultsData = new Intent();
				resultsData.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_SAVED");
				resultsData.addCategory(Intent.CATEGORY_DEFAULT);
				resultsData.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
				sendBroadcast(resultsData);
			} catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFileName, null);
			}
		}
	}

	/**
	 * @param newStatus Status of the service
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// commit writes synchronously, so the stored status is in place before any broadcast that
		// follows.
		status = newStatus;

		final SharedPreferences settings = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager",  Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error
	 * @param playlistFileName Playlist filename
	 * @param playlistId Playlist ID
	 */
	private void broadcastError(final String playlistFileName, final String playlistId) {
		final Intent resultsData = new Intent();
		resultsData.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.ERROR");
		resultsData.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the error status before calling this.
		resultsData.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
		if (playlistFileName != null) {
			resultsData.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		if (playlistId != null) {
			resultsData.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(resultsData);		
	}

	// IntentService methods

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A load still pending or running is stopped by setting its state directly; a save in
		// progress is allowed to run on.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// The default limit of 86400000 ms is one day.
				final long maxPlaylistAgeMillis = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",  86400000L);
				if ((playlistFileName == null) || ("".equals(playlistFileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);						
				}
				else {
					final Playlist playlist = loadPlaylist(playlistFileName, maxPlaylistAgeMillis);
					// Cancellation is checked before the result, so even a playlist that was read
					// is discarded and not made current once CANCEL has arrived.
					if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);						
					}

					else if (playlist != null) {
						if (playlist != null) {
							final Intent resultsData = new Intent();
							resultsData.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultsData.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// can fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							resultsData.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
							sendBroadcast(resultsData);		
						}
					}
					else {
						// STATUS is STALE, NOT_FOUND or ERROR_LOADING.
						final Intent resultsData = new Intent();
						resultsData.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultsData.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason that loadPlaylist stored: STALE, NOT_FOUND
						// or ERROR_LOADING.
						resultsData.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
						resultsData.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
						sendBroadcast(resultsData);		
					}
				}
			}

			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				final Playlist playlist = getCurrentPlaylist();
				// Read before any failure branch, so every error broadcast below can carry the
				// playlist ID when one exists.
				final String playlistId = (playlist != null ? playlist.id : null);

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
				else {
					final int resourceFilesId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resourceTitlesId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resourceDescriptionsId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resourceTrackTypesId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
					// not empty. A missing filename still gives true, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean savePlaylist = (("".equals(playlistFileName)) || (!(intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) ? false : true);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL intent can call cancel on it while
							// expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);								
							if (playlistExpander != null) {
								final String[] resourceFiles = resources.getStringArray(resourceFilesId);
								final String[] resourceTitles = resources.getStringArray(resourceTitlesId);
								final String[] resourceDescriptions = resources.getStringArray(resourceDescriptionsId);
								final String[] resourceTrackTypes = resources.getStringArray(resourceTrackTypesId);

								// The new playlist keeps the current playlist's ID, name,
								// description, category, author and source; expand adds its
								// entries from the four resource arrays.
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;

								playlistExpander.source = playlist.source;

								expandedPlaylist = 
										playlistExpander.expand(resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
							}
						}
					}

					// An expander cancelled during expand wins over any result it returned.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					}

					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent resultsData = new Intent();
							resultsData.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultsData.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// can fetch the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							resultsData.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(resultsData);		
						}

						// Save the playlist to a file
						if (savePlaylist) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
			}

			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.action.SAVE".equals(action)) {
				// Set here as well as in savePlaylist, so a call rejected for a null playlist or
				// filename passes through SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"));
			}

			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while an earlier intent is still being handled. The CANCEL intent itself still
		// reaches onHandleIntent, which ignores it.
		if ((intent != null) && ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230335.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stops the service, so onDestroy runs and checks the loader and expander again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
