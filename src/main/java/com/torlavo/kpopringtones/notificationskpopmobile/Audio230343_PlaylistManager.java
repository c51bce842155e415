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
 * IntentService to load, expand and save a {@link Playlist} in the background.
 */
public class Audio230343_PlaylistManager extends IntentService {

	// The currently loaded playlist, if any
	private static Playlist currentPlaylist = null;

	// The PlaylistLoader currently in use (if any)
	private volatile Playlist.PlaylistLoader loader;

	// The PlaylistExpander currently in use (if any)
	private volatile Playlist.PlaylistExpander expander;

	// Set this flag to true if the service is cancelled
	private volatile boolean cancelled;

	// Current service status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructor
	 */
	public Audio230343_PlaylistManager() {
		// The name is used for the IntentService worker thread, which handles queued intents one
		// at a time.
		super("Audio230343_PlaylistManager");
	}

	/**
	 * Returns the current Playlist that is loaded into memory (if any).
	 * 
	 * @return the current Playlist object (if any)
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives any single service instance and is shared with any code
		// in the package that calls these accessors.
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a local file.
	 * 
	 * @param localFilename The name of the local copy of the playlist.
	 * @param maxAgeMillis If the file is older than this, don't load it and return STALE.
	 * @return the playlist object (if successfully loaded), otherwise null
	 */
	private Playlist loadPlaylist(String localFilename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// The time is taken before opening, so the file's age is measured from when this
				// load started.
				long now = System.currentTimeMillis();
				this.loader.open(this, localFilename);
				// A cancelled load returns without changing the status, so it stays LOADING; the
				// caller then checks for cancellation. A failed load records ERROR_LOADING.
				if (this.loader.isCancelled()) return null;
				if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long fileAge = now - this.loader.timestamp;
				// A maxAgeMillis of zero or less turns off the age check. With the default
				// 86400000 ms (24 h), a file stamped 25 h ago, or stamped in the future, is
				// reported as STALE.
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					// The file is too old (or in the future), so don't use it.
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.read(this);
				this.setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// NOT_FOUND and ERROR_LOADING are only recorded here, after the catch, so a successful
			// load keeps FRESH.
			if (errorStatus != null) this.setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Returns the Service's current status.
	 * 
	 * @param context Current Context
	 * @return the current Service's status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is kept in private preferences rather than only in the field, so other
		// components can read it without a reference to this service.
		SharedPreferences prefs = context.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for any string that is not a
				// PlaylistStatus name. Only setStatus writes this key.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Updates the Playlist loaded into memory.
	 * 
	 * @param playlist The playlist to set as the current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the local storage.
	 * 
	 * @param playlist The playlist to be saved
	 * @param localFilename The name to be used for the local copy of the playlist.
	 */
	private void savePlaylist(Playlist playlist, String localFilename) {
		// A null or empty filename is reported with ERROR_SAVING. broadcastError leaves out a null
		// FILENAME extra.
		if (playlist == null || localFilename == null || "".equals(localFilename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFilename, null);
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) return;
			try {
				this.loader.save(this, localFilename);
				this.setStatus(PlaylistStatus.SAVED);
				// Tell any interested Broadcast Receivers that the Playlist has been saved.
				Intent localIntent = new Intent();
				localIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", localFilename);
				this.sendBroadcast(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(localFilename, null);
			}
		}

	}

	/**
	 * Store the service's current status.
	 * 
	 * @param status Current status value.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError copies this.status into its STATUS extra.
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				edit.commit();
			}
		}
	}

	/**
	 * Sends a broadcast notification to any interested components that there was an error loading, expanding or saving a Playlist.
	 * 
	 * @param filename Optional String indicating the filename of an error that occurred while loading or saving a playlist.
	 * @param playlistId Optional Playlist ID of an error that occurred while expanding a playlist.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this method, or receivers get the previous status.
		localIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) localIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) localIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(localIntent);
	}

	/**
	 * Examines the Service's current status to determine if it is currently expanding a playlist or not.
	 * 
	 * @param context Current Context
	 * 
	 * @return True if the Service status is PlaylistStatus.EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Examines the Service's current status to determine if it is currently loading or expanding a playlist
	 * 
	 * @param context Current Context
	 * 
	 * @return True if the Service status is PlaylistStatus.LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Examines the Service's current status to determine if it is currently saving or expanding a playlist
	 * 
	 * @param context Current Context
	 * 
	 * @return True if the Service status is PlaylistStatus.SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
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
		// A loader is not marked CANCELLED while saving, so a save that is under way keeps
		// running.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			/*
			 * This event is raised when the Service is requested to load a Playlist from local storage.
			 */
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.action.LOAD".equals(action)) {
				PlaylistStatus errorStatus = null;
				// Set before the filename check, so isLoadingOrExpanding is true for the whole
				// request.
				this.setStatus(PlaylistStatus.LOADING);
				String localFilename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// Default maximum age is 86400000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (localFilename == null || "".equals(localFilename)) {
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
				else {
					Playlist playlist = this.loadPlaylist(localFilename, maxAge);
					// Cancellation is checked after loading, because onStartCommand may set these
					// flags from the main thread while the load runs. Any one of the three flags
					// counts.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							setCurrentPlaylist(playlist);
							// Tell any interested Broadcast Receivers that the Playlist has been loaded.
							Intent localIntent = new Intent();
							localIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", localFilename);
							this.sendBroadcast(localIntent);
						}
						else {
							// Tell any interested Broadcast Receivers that the Playlist could not be loaded.
							Intent localIntent = new Intent();
							localIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS carries what loadPlaylist recorded, e.g. STALE or NOT_FOUND.
							localIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", this.status.name());
							localIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", localFilename);
							this.sendBroadcast(localIntent);
						}
						return;
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(localFilename, null);
						return;
					}
				}
				// Only reached when the filename was missing; every other LOAD path has already
				// returned.
				if (errorStatus != null) {
					this.setStatus(errorStatus);
					broadcastError(localFilename, null);
				}
			}
			/*
			 * This event is raised when the Service is requested to expand a previously loaded Playlist.
			 */
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist original = getCurrentPlaylist();
				String originalPlaylistId = null;
				if (original == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// The id is kept so error broadcasts can name the playlist being expanded.
					originalPlaylistId = original.id;
					// All four array resource IDs must be supplied. The default of 0 is not a
					// valid resource, and getStringArray throws Resources.NotFoundException for
					// it.
					int resIdFiles = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					int resIdTitles = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					int resIdDescriptions = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int resIdTrackTypes = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String localFilename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(localFilename) && intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else {
						Resources res = getResources();
						if (original != null && res != null) {
							this.expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (this.expander != null) {
								String[] files = res.getStringArray(resIdFiles);
								String[] titles = res.getStringArray(resIdTitles);
								String[] descriptions = res.getStringArray(resIdDescriptions);
								String[] trackTypes = res.getStringArray(resIdTrackTypes);
								this.expander.description = original.description;
								this.expander.author = original.author;
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may be cancelled from the main thread during expand/build.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							setCurrentPlaylist(playlist);

							// Tell any interested Broadcast Receivers that the Playlist has been expanded.
							Intent localIntent = new Intent();
							localIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.sendBroadcast(localIntent);
						}
						// Saving happens after the PLAYLIST_EXPANDED broadcast, so receivers see
						// that before PLAYLIST_SAVED or a save error.
						if (save) savePlaylist(playlist, localFilename);
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					return;
				}
			}
			/*
			 * This event is raised when the Service is requested to save a Playlist to local storage.
			 */
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.action.SAVE".equals(action)) {
				// Set before savePlaylist, so isSavingOrExpanding is already true while the
				// request starts.
				this.setStatus(PlaylistStatus.SAVING);
				String localFilename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), localFilename);
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread before the intent is queued, so it can interrupt
				// the job on the worker thread; hence the volatile fields. The flag is never reset
				// on this instance.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}

		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
