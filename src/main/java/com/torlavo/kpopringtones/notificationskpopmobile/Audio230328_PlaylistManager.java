/*
 * Runs playlist requests one at a time on the worker thread of an IntentService: load a saved
 * playlist file, expand a playlist from bundled string-array resources, save the current playlist,
 * or cancel. Results go back to callers as broadcasts. A static current playlist is shared by the
 * load, expand and save steps and can be read by any activity. The status is kept in a volatile
 * field and copied to shared preferences, so other components can poll it through readStatus and
 * the is... helpers. A load that finds no usable file broadcasts PLAYLIST_NOT_LOADED, and the
 * caller is then expected to send an expand request, which can also save the result.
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

public class Audio230328_PlaylistManager extends IntentService {
	/**
	 * Request actions that callers put on the intents they start this service with.
	 */
	private static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions this service sends back; each carries category DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Extra keys, shared between request intents and the broadcasts sent back.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String SHARED_PREFS_XML_FILE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230328.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";
	
	//Keep a reference to the current playlist available to all activities
	private static Playlist currentPlaylist = null;
	
	//Need to keep a volatile reference to the loader so it can be cancelled
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	
	/**
	 * Set only by a cancel intent and stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public Audio230328_PlaylistManager() {
		super("Audio230328_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (24*60*60*1000 = 86,400,000 ms); a value of zero or less turns
			// the age check in loadPlaylist off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
			
			// An empty or absent filename fails before any file access, and the error broadcast
			// carries ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after loadPlaylist returns because a cancel on the main thread can flip
			// these flags mid-load; a cancel then wins over a loaded playlist, so currentPlaylist
			// is left unchanged.
			if (cancelled || 
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()) ) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				//Broadcast an intent to indicate that the playlist was successfully loaded
				// from a local file
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist already see
					// the new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(loadedIntent);
				}
			}
			else {
				//Broadcast an intent to indicate that no saved file was found so that an
				// intent to expand bundled resources should be sent
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example STALE for an old file
				// or NOT_FOUND for a missing one.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(notLoadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding needs a playlist already set by a load or by setCurrentPlaylist; its id,
			// name, description and author carry over to the expanded one.
			Playlist savedPlaylist = currentPlaylist;
			
			if (savedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistIdString = savedPlaylist.id;
			
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null filename passes this check; savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			boolean saveAfterExpanding = false;
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, savedPlaylist.id);
				return;
			}
			else if (savedPlaylist != null) {
				Resources r = getResources();
				if (r != null) {
					// Kept in the field so onStartCommand and onDestroy can cancel it while expand
					// runs.
					playlistExpander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.name);
					if (playlistExpander != null) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descriptions = r.getStringArray(descriptionsResId);
						String[] types = r.getStringArray(typesResId);
						playlistExpander.description = savedPlaylist.description;
						playlistExpander.author = savedPlaylist.author;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			
			// A cancel during expand discards the result and leaves currentPlaylist unchanged.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistIdString);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				if (expandedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(loadedIntent);
				}
				
				// Saving runs only after the expanded broadcast, so receivers learn of the new
				// playlist before the file is written.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistIdString);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			Playlist savedPlaylist = currentPlaylist;
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(savedPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			//Note cancelling is handled in onStartCommand; this enables 
			// cancelling before the Intent begins processing
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and sets status to say
	 * which; the caller tells these cases apart only through status and the cancel flags.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before open() so that age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long loadTimeMillis = playlistLoader.timestamp;
					// Example: now 1,000,000 and timestamp 900,000 give age 100,000 ms, which is
					// under the one-day default, so it loads; a timestamp later than now gives a
					// negative age and counts as stale.
					long age = now - loadTimeMillis;
					
					if (maxAgeMillis > 0) {
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// The file is read only after the age check passes, so a stale file is never
					// parsed.
					playlist = playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Every path that does not return early ends in ERROR_SAVING plus an error broadcast: null
	 * playlist, null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the shared loader field; onDestroy leaves the loader alone while status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			
			try {
				//Keeps the IOException handler below valid
				if (false) {
					throw (IOException) null;
				}
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes synchronously, so once this returns a readStatus call from another
	 * component sees the new value.
	 */
	private void setStatus(PlaylistStatus setStatus) {
		status = setStatus;
		
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_XML_FILE, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor appStateEditor = sp.edit();
			if (appStateEditor != null) {
				appStateEditor.putString(SHARED_PREFS_STATUS, setStatus.name());
				appStateEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status rather than the field, so callers need no service instance; it
	 * returns UNKNOWN when the key was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = 
				contextWrapper.getSharedPreferences(
						SHARED_PREFS_XML_FILE, Context.MODE_PRIVATE);
		
		if (sp != null) {
			if (sp.contains(SHARED_PREFS_STATUS)) {
				savedStatus = PlaylistStatus.valueOf(
						sp.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return savedStatus;
	}
	
	/**
	 * Sends whatever status is current, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel reaches a
	 * request already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null) {
					// The loader is cancelled by setting its state directly, the expander through
					// cancel().
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
			
		// The cancel intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		//Cancel loading if ending, but not while saving
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		//Cancel expanding if ending
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
/**
 * Reads the persisted status, so any component can call these checks while the service is running
 * or gone.
 */
static boolean isExpanding(ContextWrapper cw) {
    	
    	PlaylistStatus savedPlaylistStatus = readStatus(cw);
    	if (savedPlaylistStatus == PlaylistStatus.EXPANDING) 
    		return true;
    	else 
    		return false;
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = readStatus(cw);
    	if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) 
    		return true;
    	else 
    		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = readStatus(cw);
		if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) 
    		return true;
    	else 
    		return false;
	}
	
	/**
	 * Lets other components supply the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist setCurrentPlaylist) {
		currentPlaylist = setCurrentPlaylist;
	}
}
