/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome by broadcast. Each step records a status both in a volatile field and in a private
 * SharedPreferences file, so other components can poll it through readStatus and the is...
 * helpers. The loaded or expanded playlist lives in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist, and EXPAND works on whatever that field holds, so a
 * LOAD or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main
 * thread, because onHandleIntent handles queued intents one at a time and a cancel there would
 * wait behind the job it targets.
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

public class Audio230338_PlaylistManager extends IntentService {
	/**
	 * Holds only the last status name, written by setStatus and read back by readStatus.
	 */
	private static final String PREFS_FILE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_PREFIX = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.";
	/**
	 * Extra keys are built from CLASS_NAME, while actions and broadcasts use ACTION_PREFIX, so
	 * senders should use these constants rather than rebuild the strings.
	 */
	private static final String CLASS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action." + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action." + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action." + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action." + "CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast." + "ERROR";
	public static final String EXTRA_FILENAME = CLASS_NAME + ".extra." + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = CLASS_NAME + ".extra." + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = CLASS_NAME + ".extra." + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = CLASS_NAME + ".extra." + "STATUS";
    public static final String EXTRA_FILES_RES_ID = CLASS_NAME + ".extra." + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = CLASS_NAME + ".extra." + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = CLASS_NAME + ".extra." + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = CLASS_NAME + ".extra." + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = CLASS_NAME + ".extra." + "SAVE_AFTER_EXPANDING";
	/**
	 * Volatile because these are assigned on the worker thread but cancelled from the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance and stays reachable from
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL. It stays true for the rest of this instance, so LOAD or EXPAND
	 * intents still queued in it also end as cancelled.
	 */
	private volatile boolean cancelRequested;
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    /**
     * Returns UNKNOWN when the key is absent. valueOf needs the stored string to be a
     * PlaylistStatus constant name, which setStatus writes via status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				context.getSharedPreferences(
						PREFS_FILE,
						Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains(PREF_STATUS)) {
			String savedStatus =
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}
    static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
		        status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	public Audio230338_PlaylistManager() {
		super("Audio230338_PlaylistManager");
	}
	@Override public void onCreate() {
		super.onCreate();
	}
	/**
	 * A loader is left running while status is SAVING, so destroying the service does not abort a
	 * write in progress. A pending or running expander is cancelled in every case.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued, so cancellation
	 * reaches the loader or expander that is currently running. The intent is still passed to
	 * super and later reaches the empty CANCEL branch in onHandleIntent.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default of 86400000 ms (24 × 60 × 60 × 1000)
				// allows data up to one day old.
				long maxAgeInMillisecs = intent.getLongExtra(
											EXTRA_MAX_AGE_MILLISECS,
											86400000L);
				Playlist playlist = null;
				// A null filename gives an error broadcast without a FILENAME extra, because
				// broadcastError skips nulls. An empty filename sends "" as the extra.
				if (filename != null && ! "".equals(filename))
					playlist = loadPlaylist(filename, maxAgeInMillisecs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Checked after loading, so a cancel that arrived during the load discards even a
				// loaded playlist and overwrites the status loadPlaylist set, such as FRESH.
				if (cancelRequested ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// On success the status stays FRESH from loadPlaylist. The playlist is published
				// before the broadcast, so receivers calling getCurrentPlaylist see it.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}					
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is the one loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four ids must be supplied. The default 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for an id it cannot find.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because "".equals(null) is false. With the
				// flag set, savePlaylist is still called and then reports ERROR_SAVING.
				boolean savePlaylist = ((! "".equals(filename)) &&
						 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expandedPlaylist = null;
				// Checked before any work, for a cancel that arrived while earlier intents were
				// being handled.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander starts from only the id and name, so the description is copied
						// over from the current playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] trackFiles = resources.getStringArray(filesResId);
							final String[] trackTitles = resources.getStringArray(titlesResId);
							final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expandedPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel issued from onStartCommand or onDestroy while expand was
				// running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// EXPANDED is broadcast before the optional save, so receivers may see the status
				// move on to SAVING and then SAVED or ERROR_SAVING afterwards.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}
					if (savePlaylist)
						savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts the
				// error.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * 
	 * @param	filename				Name of a file with playlist data
	 * 
	 * @param	maxAgeInMillisecs		If > 0, load metadata from the file only
	 * 									if its timestamp is more recent than this
	 * 									number of millisecs ago, else set a STALE
	 * 									status and return null
	 * 
	 * @return							A loaded Playlist, or null if the load
	 * 									was exceptional, cancelled or failed,
	 * 									or the timestamp was too old
	 * 
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeInMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns without setting a status. The caller then sees the cancelled loader and
				// sets CANCELLED_LOADING.
				if (loader.isCancelled())
					return playlist;
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with a max age of 86400000 and a timestamp 25 hours old, age is
				// 90000000, which exceeds the max, so the result is STALE. A timestamp in the
				// future gives a negative age and is also STALE. A max age of zero or less skips
				// the check.
				if (maxAgeInMillisecs > 0) {
					long age = now - loader.timestamp;
					if (age < 0 || age > maxAgeInMillisecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as ERROR_SAVING, with no file written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the loader field so onStartCommand can reach it. onDestroy deliberately leaves
		// it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * The field is set first for this instance. commit() then writes synchronously, so a
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = 
				getSharedPreferences(
						PREFS_FILE,
						Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Carries the current status, so every caller sets the status before broadcasting.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);		
	}
}
