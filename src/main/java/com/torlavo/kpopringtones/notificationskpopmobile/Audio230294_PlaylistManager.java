/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. The resulting playlist is kept in a static field, so
 * other components read and replace it through getCurrentPlaylist and setCurrentPlaylist. Each
 * status change is also committed to shared preferences, so readStatus, isLoading, isExpanding and
 * isSaving can be asked from any context. An expand request works on whatever playlist is already
 * current, so a load or setCurrentPlaylist must come first. A save writes the current playlist,
 * and cancel requests are acted on in onStartCommand rather than waiting in the queue.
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

public class Audio230294_PlaylistManager extends IntentService {
	/**
	 * The status, the cancel flag, the loader and the expander are volatile because onStartCommand
	 * and onDestroy run on the main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio230294_PlaylistManager() {
		super("Audio230294_PlaylistManager");
	}

	private static final String PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230294.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored; a stored string that matches no enum
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
			currentStatus = PlaylistStatus.valueOf(preferences.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		} else
			currentStatus = PlaylistStatus.UNKNOWN;
		return currentStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus currentStatus = readStatus(context);
		expanding = (currentStatus == PlaylistStatus.EXPANDING);
		return expanding;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
		// end with a save.
		loading = ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
		return loading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus currentStatus = readStatus(context);
		saving = ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
		return saving;
	}

	/**
	 * Returns a playlist only when the file opens and is fresh enough; every other path returns
	 * null and records why in the status (STALE, NOT_FOUND or ERROR_LOADING), or leaves LOADING
	 * when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long now = 0, age;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before the file is opened, so the age is measured from the
				// moment the request started.
				now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// If the loader was cancelled, status stays LOADING and null is returned; if
				// it has failed, status is ERROR_LOADING.
				if ((!playlistLoader.isCancelled())
						&& (!playlistLoader.isFailed())) {
					age = now - playlistLoader.timestamp; // timestamp of playlist file
					// Example with the default maxAge of 86,400,000 ms: a file written 7,200,000
					// ms ago gives FRESH, one written 90,000,000 ms ago gives STALE, and a maxAge
					// of 0 or less skips the check. A timestamp later than now gives a negative
					// age and counts as STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						// Playlist is either not too old or age check not required.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Playlist is too old.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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
		// A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
		// broadcast, without touching the file.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} 
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} 
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status and persists it with commit, which writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status before calling this. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so the save goes on when the service is
		// destroyed; pending or running loads and expands are cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& ((playlistLoader.isPending()) || (playlistLoader.isRunning())))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((playlistExpander != null)
				&& ((playlistExpander.isRunning()) || (playlistExpander
						.isPending()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				// LOADING is committed before the filename is checked, so it is visible to
				// isLoading for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(Audio230294_PlaylistManager.EXTRA_FILENAME);
				// Default maxAge is 1 day expressed in milliseconds:
				long maxAgeMillis = intent.getLongExtra(
						Audio230294_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename != null) && (!"".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a request cancelled midway
					// broadcasts CANCELLED_LOADING even if a playlist was read.
					if ((cancelled)
							|| ((playlistLoader != null) && (playlistLoader
									.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (playlist == null) {
						// The NOT_LOADED broadcast carries the status set by loadPlaylist, such as
						// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,
								filename);
						sendBroadcast(playlistNotLoadedIntent);
					} 
					else {
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful load; failed
							// or cancelled loads keep the previous one.
							currentPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent2);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken so the rest of the expand uses one playlist even if
				// another thread calls setCurrentPlaylist meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					Resources res = null;
					Playlist newPlaylist = null;
					// The four array resource ids default to 0 when the extras are missing.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A save is requested only when the extra is true and the filename is not
					// empty; savePlaylist itself turns a null filename into ERROR_SAVING and an
					// error broadcast.
					boolean saveAfterExpanding = (!"".equals(filename)) && 
							(intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false));

					// A cancel that arrived before the expand started returns here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} 
					else if ((sourcePlaylist != null)
							&& ((res = getResources()) != null)
							&& ((playlistExpander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.name)) != null)) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res
								.getStringArray(descriptionsResId);
						String[] trackTypes = res
								.getStringArray(trackTypesResId);
						newPlaylist = playlistExpander
								.expand(files, titles, descriptions,
										trackTypes).build();
					}

					// Cancellation of the expander takes precedence over a built playlist, which
					// is then discarded.
					if ((playlistExpander != null)
							&& (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent intent3 = new Intent();
							intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent3.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							intent3.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(intent3);
						}
						// Saving follows the EXPANDED broadcast, so receivers see the expanded
						// playlist before the SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success, or ERROR_SAVING when there is no
				// current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Cancel must be handled here because onStartCommand runs on the main thread as soon as the
	 * intent arrives. In onHandleIntent it would wait behind the running load or expand. Every
	 * intent, cancel included, is still passed to super, which queues it for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Playlist work is being cancelled: stop the loader and
				// the expander, then stop the service.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf ends the service after the work queued so far, and onDestroy then
				// cancels any loader or expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
