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
 * This class is a service to manage playlist  - especially for saving & loading
 */
public class Audio230303_PlaylistManager extends IntentService {

	/** Extra info for an Intent, holding the filename of a playlist <br/>
	 *  (String, single value). */
	public static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";

	/** Extra info for an Intent, holding the status string of the PlaylistManager <br/>
	 *  (String, single value). */
	public static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

	/** Extra info for an Intent, holding the maxAgeMillisecs param <br/>
	 *  (long, single value). */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Extra info for an Intent, holding playlist-ID <br/>
	 *  (String, single value). */
	public static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra info for an Intent, holding the array-resource of playlist/audio-files <br/>
	 *  (int, single value). */
	public static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";

	/** Extra info for an Intent, holding the array-resource of playlist/audio-names <br/>
	 *  (int, single value). */
	public static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra info for an Intent, holding the array-resource of playlist/audio-descriptions <br/>
	 *  (int, single value). */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra info for an Intent, holding the array-resource of playlist/audio-trackTypes <br/>
	 *  (int, single value). */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Extra info for an Intent, holding the save-after-expanding flag <br/>
	 *  (boolean, single value). */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Intent action for playlist-loading service <br/>
	 *  (intent extras: EXTRA_FILENAME, EXTRA_MAX_AGE_MILLISECS). */
	public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.action.LOAD";

	/** Intent action for playlist-saving service <br/>
	 *  (intent extras: EXTRA_FILENAME). */
	public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.action.SAVE";

	/** Intent action for playlist-expanding service <br/>
	 *  (intent extras: EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
	 *  EXTRA_TRACK_TYPES_RES_ID, EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING). */
	public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.action.EXPAND";

	/** Intent action for canceling loading/saving/expanding <br/>
	 *  (intent extras: NONE). */
	public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.action.CANCEL";

	/** Broadcast for error during loading/saving/expanding <br/>
	 *  (intent extras: status, filename/playlist-ID). */
	public static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.ERROR";

	/** Broadcast intent action to inform about PlaylistManager-status changes <br/>
	 *  (intent extras: filename). */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast intent action to inform about PlaylistManager-status changes <br/>
	 *  (intent extras: filename). */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast intent action to inform about PlaylistManager-status changes <br/>
	 *  (intent extras: playlistID). */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast intent action to inform about PlaylistManager-status changes <br/>
	 *  (intent extras: status, filename). */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Default maximum age of a playlist file ; 24h * 60m * 60s * 1000 -> 86400000ms <br/>
	 *  (intent extra: PLAYLIST must not be older than *). */
	public static final long MAX_DEFAULT_AGE_MILLISECS = 86400000;

	/** Shared-preferences key holding the status of the PlaylistManager. */
	public static final String SP_KEY_STATUS = "STATUS"; 

	/** Name of the shared preferences holding the status of the PlaylistManager. */
	private static final String SP_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager"; 

	/**
	 * Static, so it outlives a single service instance for as long as the process lives. It is
	 * replaced only by a successful load or expand, or by setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand().
	 */
	private volatile boolean cancelRequested;

	/**
	 * In-memory copy of the status; the static helpers read the persisted copy through
	 * getStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Constructor <br/>
	 *  ATTENTION: this method must be public as Android will instantiate the class by
	 *  reflection.
	 */
	public Audio230303_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio230303_PlaylistManager");
	} // PlaylistManager()


	/** Returns the playlist last loaded or expanded. */
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	} // getCurrentPlaylist()


	/** Loads a playlist from the given file; returns null if it is missing, too old or could not be read. */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		this.playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {

			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();

				playlistStore.open(this, filename);

				// loading might have been canceled in the meantime
				if ( !playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long fileAgeMillisecs = now - playlistStore.timestamp;
					// A maxAgeMillisecs of 0 or less turns the age check off. A negative age (file
					// timestamp in the future) counts as stale. Example: with max 86400000 and a
					// file saved 90000000 ms ago, the file is STALE.
					if ((maxAgeMillisecs <= 0) || ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
						playlist = playlistStore.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);

						// STALE returns no playlist, and the caller then broadcasts
						// PLAYLIST_NOT_LOADED with this status.
						return null;
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// A missing file is not broadcast as an error; the caller sends
				// PLAYLIST_NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;

	} // loadPlaylist()


	/** Reads the last stored status of the PlaylistManager from the shared preferences. */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains(SP_KEY_STATUS)) {
			String statusValue = sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf() throws IllegalArgumentException for an unknown name, so renaming a
			// PlaylistStatus constant breaks reading values already stored.
			status = PlaylistStatus.valueOf(statusValue);
		}

		return status;

	} // getStatus()


	/** Sets the playlist returned by getCurrentPlaylist(). */
	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;

	} // setCurrentPlaylist()


	/** Saves the given playlist to the given file and broadcasts the result. */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		boolean errorSaving = false;

		// save current playlist to external storage
		if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {

			// A null playlist or a null or empty filename ends as ERROR_SAVING, broadcast with the
			// filename as given, possibly null.
			errorSaving = true;

		} else {

			setStatus(PlaylistStatus.SAVING);

			this.playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, playlistFilename);

				// SAVED and the broadcast happen only when save() returns without an
				// exception.
				setStatus(PlaylistStatus.SAVED);

				// send an intent to inform any receivers about this
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				sendBroadcast(broadcastIntent);

				// Returning here skips the error path below.
				return;

			} catch (IOException e) {
				errorSaving = true;
				e.printStackTrace();
			}
		}

		// if we get here, something really bad happened
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}

	} // savePlaylist()


	/** Stores the status in this service and in the shared preferences. */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, status.name());
				// commit() writes synchronously, so getStatus() called from other components sees
				// the new value at once.
				editor.commit();
			}
		}

	} // setStatus()


	/** Broadcasts the current status as an error, with filename and/or playlist-ID if given. */
	private void broadcastError(String filename, String playlistID) {

		// send an intent to inform any receivers about this
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The field is read here, so setStatus() must run before broadcastError().
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(broadcastIntent);

	} // broadcastError()


	/** Is the PlaylistManager expanding a playlist? <br/>
	 */
	static boolean isExpanding(ContextWrapper context) {

		// The static helpers need only a context, not a running service. They report the last
		// persisted status.
		return (getStatus(context) == PlaylistStatus.EXPANDING);

	} // isExpanding()


	/** Is the PlaylistManager loading a playlist? <br/>
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

	} // isLoading()


	/** Is the PlaylistManager saving a playlist? <br/>
	 */
	static boolean isSaving(ContextWrapper context) {

		// EXPANDING includes SAVING the playlist
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

	} // isSaving()


	@Override
	public void onCreate() {

		super.onCreate();

	} // onCreate()


	@Override
	public void onDestroy() {

		// cancel pending work unless a save is in progress
		if ((this.status != PlaylistStatus.SAVING) &&
				(this.playlistStore != null) && (this.playlistStore.isPending() || playlistStore.isRunning())) {
			this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();

	} // onDestroy()


	@Override
	protected void onHandleIntent(Intent intent) {

		// nothing to do without an intent
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// ==== LOAD ======================================================================================================
		if (ACTION_LOAD.equals(action)) {

			// The status is persisted first, so isLoading() reports true to other components
			// during the whole load.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives the 24h default.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio230303_PlaylistManager.MAX_DEFAULT_AGE_MILLISECS);

			// the filename is obligatory for loading a playlist
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked first, so a playlist finished just before a cancel is
			// discarded and currentPlaylist is kept.
			if (cancelRequested || ((playlistStore != null) && playlistStore.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					// send an intent to inform any receivers about this
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else {
				// send an intent to inform any receivers about this
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist(), e.g. NOT_FOUND, STALE or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			}
			return; // action LOAD

		} // action LOAD


		// ==== EXPAND ====================================================================================================
		if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist originalPlaylist = null;
			// set after expanding; used to correctly process a CANCEL intent
			Playlist expandedPlaylist = null;
			String playlistID = "";

			int filesResID = 0;
			int titlesResID = 0;
			int descriptionsResID = 0;
			int trackTypesResID = 0;
			String filename = "";
			boolean saveAfterExpanding = false;

			// expand the current playlist
			originalPlaylist = currentPlaylist;
			if (originalPlaylist != null) {

				// The ID is kept separately so the error broadcasts below can name the playlist.
				playlistID = originalPlaylist.id;

				// Each of the four IDs must name a string-array resource. A missing extra gives 0,
				// which getStringArray() rejects with Resources.NotFoundException.
				filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a missing filename does not clear the flag;
				// savePlaylist() then reports ERROR_SAVING.
				saveAfterExpanding = (! "".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;

				// create new playlist from audio resource arrays in the application's resources
				} else if (originalPlaylist != null){

					Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand() and onDestroy() can cancel it while
						// expand() runs.
						this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							// The expanded playlist keeps the original's description.
							playlistExpander.description = originalPlaylist.description;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// expanding may have been canceled in the meantime
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// send an intent to inform any receivers about this
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces currentPlaylist before the optional save,
						// so the save writes the expanded one.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						// The save runs within the same intent, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			// no current playlist to expand
			} else {
				// No playlist has been loaded or expanded, so the error broadcast carries neither
				// a filename nor an ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return; // action EXPAND

		} // action EXPAND


		// ==== SAVE ======================================================================================================
		if (ACTION_SAVE.equals(action)) {
			// On invalid input, savePlaylist() moves straight from here to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			// Whatever playlist was last loaded or expanded is saved; if there is none, the result
			// is ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return; // action SAVE
		} // action SAVE


		// ==== CANCEL ====================================================================================================
		// cancel requests are handled in onStartCommand()
		if (ACTION_CANCEL.equals(action)) {
			// CANCEL intents still reach this point because onStartCommand() passes every intent
			// on to the queue.
			return; // action CANCEL
		} // action CANCEL

	} // onHandleIntent()


	/** Handles cancel requests as soon as they arrive. <br/>
	 *  This method gets called (by Android) every time an intent gets sent to this Service. <br/>
	 *  A CANCEL intent stops running loading/saving/expanding and the service;
	 *  every intent is then handed on to the IntentService.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread as the intent arrives, so a cancel takes effect while the
		// worker thread is still busy.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy(), which checks the store and expander
			// again.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);

	} // onStartCommand()

} // class Audio230303_PlaylistManager
