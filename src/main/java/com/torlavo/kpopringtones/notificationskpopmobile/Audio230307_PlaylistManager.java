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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio230307_PlaylistManager extends IntentService {

	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to give
	 * a name to the IntentService's worker thread.
	 */
	public Audio230307_PlaylistManager() {
		super("Audio230307_PlaylistManager");
	}
	
	/**
	 * Returns a reference to the currently loaded playlist.
	 * @return a reference to the current {@link Playlist} or null if no playlist has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		// The result can be null, and it is shared by every instance because the field is static.
		return currentPlaylist;
	}
	
	/**
	 * If, for any reason, the playlist loading didn't complete then <i>currentPlaylist</i> is untouched.
	 * 
	 * @param playlistFileName file name of the playlist to load, with extension
	 * @param maxAgeInMillisecs max age in milliseconds
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(final String playlistFileName, final long maxAgeInMillisecs) {
		// Kept in a field rather than a local so that onStartCommand and onDestroy can mark this
		// loader cancelled from another thread.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus stat;
			try {
		        // The age is measured from before the file is opened, so time spent opening does
		        // not count against the limit.
		        final long now = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long delta = now - loader.timestamp;
					// check for freshness, parsing only if the file isn't too old
					if (maxAgeInMillisecs > 0 && ((delta < 0) || (delta > maxAgeInMillisecs))) {
						stat = PlaylistStatus.STALE;
						setStatus(stat);
						return null;
					}
					playlist = loader.read(this);
					stat = PlaylistStatus.FRESH;
					setStatus(stat);
					return playlist;
				}
				// A cancelled open returns null without setting a status, so the status stays as
				// the caller left it; a failed one sets ERROR_LOADING.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			} catch (FileNotFoundException x) {
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException x) {
				x.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(stat);
		}
		return playlist;
	}
	/**
	 * Reads the status from shared preferences, not from the field, so any context can query it
	 * without holding this service. The stored value is always an enum name written by setStatus,
	 * so renaming a constant makes valueOf throw for a previously saved value.
	 */
	static PlaylistStatus getStatus(final ContextWrapper callingContext) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = callingContext.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			stat = PlaylistStatus.valueOf(statusName);
		}
		return stat;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist, a null or empty file name, or a failed write all end in ERROR_SAVING plus
	 * an error broadcast. Only a completed write broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFileName) {
		boolean status = false;
    	if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName)) {
    		final PlaylistStatus initStat = PlaylistStatus.SAVING;
    		setStatus(initStat);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {
    			return;
    		}
    		try {
    			loader.save(this, playlistFileName);
    			setStatus(PlaylistStatus.SAVED);
            	Intent intent = new Intent();
            	intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
            	intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
            	sendBroadcast(intent);
    			status = true;
    		} catch (IOException x) {
    			x.printStackTrace();
    		}
    	}
    	if (!status) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFileName, null);
    	}
	}
	/**
	 * Updates the in-memory field and the persisted copy together. commit() writes synchronously
	 * on the calling thread, so getStatus sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus stat) {
		status = stat;
		SharedPreferences prefs = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", stat.name());
				edit.commit();
			}
		}
	}
	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
    	intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
    	sendBroadcast(intent);
	}
	static boolean isExpanding(final ContextWrapper callingContext) {
		return (getStatus(callingContext) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus stat = getStatus(callingContext);
		return ((stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(final ContextWrapper callingContext) {
		final PlaylistStatus stat = getStatus(callingContext);
		return ((stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING));
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onDestroy() {
		// A loader is never cancelled while SAVING, so an in-progress write is allowed to finish
		// when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the same
	 * IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself, so you should not call
	 * {@link #stopSelf}.
	 *
	 * @param intent the value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeInMillisecs = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((playlistFileName != null) && !"".equals(playlistFileName)) {
					final Playlist loadedPlaylist = loadPlaylist(playlistFileName, maxAgeInMillisecs);
					// A cancel that arrived during loading discards the result even if the file
					// was read successfully.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(playlistFileName, null);
				    	return;
					}
					if (loadedPlaylist != null) {
				    	if (loadedPlaylist != null) {
				    		// The field is static, so the playlist outlives this service instance
				    		// for as long as the process lives.
				    		currentPlaylist = loadedPlaylist;
					    	Intent resultIntent = new Intent();
					    	resultIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	resultIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
					    	sendBroadcast(resultIntent);
				    	}
						return;
					} else {
				    	Intent resultIntent = new Intent();
				    	resultIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
				    	// ERROR_LOADING.
				    	resultIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
				    	resultIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
				    	sendBroadcast(resultIntent);
					}
					return;
				} else {
					// Reached when no file name was supplied.
					setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(playlistFileName, null);
					return;
				}
		    } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field. Expansion always starts from the playlist
				// already loaded.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String newPlaylistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// Callers must supply all four array resource ids, because the default of 0 is
					// not a valid resource id.
					int ringtonesId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// An empty file name disables saving. A null file name passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveOnBuild = !"".equals(playlistFileName) && intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, currentPlaylist.id);
			        	return;
			    	} else if (currentPlaylist != null) {
			    		Resources res = getResources();
			    		if (res != null) {
			    			// Stored in a field so that CANCEL and onDestroy can stop it while it
			    			// runs.
			    			expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
			    			if (expander != null) {
					    		String[] ringtonesArray = res.getStringArray(ringtonesId);
					    		String[] titlesArray = res.getStringArray(titlesId);
					    		String[] descriptionsArray = res.getStringArray(descriptionsId);
					    		String[] trackTypesArray = res.getStringArray(trackTypesId);
					    		// Carries the loaded playlist's metadata over, so the expanded
					    		// playlist keeps the same id, name and descriptive fields.
					    		expander.description = currentPlaylist.description;
					    		expander.author = currentPlaylist.author;
					    		expander.category = currentPlaylist.category;
					    		expandedPlaylist = expander.expand(ringtonesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			    			}
			    		}
					}
		    		if ((expander != null) && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, newPlaylistId);
						// Cleanly exit if the task's been cancelled
			        	return;
		    		} else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
		    			if (expandedPlaylist != null) {
		    				// The static field is replaced before broadcasting, so receivers
		    				// calling getCurrentPlaylist see the expanded playlist.
		    				Audio230307_PlaylistManager.currentPlaylist = expandedPlaylist;
					    	Intent resultIntent = new Intent();
					    	resultIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	resultIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					    	sendBroadcast(resultIntent);
		    			}
		    			// Saving happens after the EXPANDED broadcast, so the status moves on from
		    			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    			if (saveOnBuild) {
		    				savePlaylist(expandedPlaylist, playlistFileName);
		    			}
			    		return;
		    		} else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, newPlaylistId);
			        	return;
		    		}
			   } else {
		    		// Reached when no playlist has been loaded yet.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
		        	return;
		   }
		    } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				final String playlistFileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFileName);
				return;
		    } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.action.CANCEL".equals(action)) {
				// The real cancel work is done in onStartCommand. This branch only consumes the
				// queued intent.
				return;
		    }
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the running task at once instead of waiting behind it.
		if ((intent != null)
				&& "com.torlavo.kpopringtones.notificationskpopmobile.Audio230307.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The super call still queues the intent, including CANCEL, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Cached reference to the current {@link Playlist}.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Current status of the manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reference to the currently active loader.<br/>
	 * It must be volatile because it's also accessed from {@link #onStartCommand} and {@link #onDestroy()}, off the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Reference to the currently active expander.<br/>
	 * It must be volatile because it's also accessed from {@link #onStartCommand} and {@link #onDestroy()}, off the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Flag for the current cancelled status.<br/>
	 * It must be volatile because it's set in {@link #onStartCommand}, off the worker thread.
	 */
	private volatile boolean cancelled = false;
}
