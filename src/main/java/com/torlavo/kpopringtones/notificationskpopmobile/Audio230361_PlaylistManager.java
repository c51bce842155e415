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
 * Service that loads, expands and saves the current Playlist and broadcasts the result of each task.
 */
public class Audio230361_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives each service instance; LOAD and EXPAND replace it on the
	 * worker thread.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset, so after a CANCEL every later LOAD or EXPAND in this instance ends as
	 * cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the status; setStatus also stores it in preferences so the static getters
	 * can read it without an instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio230361_PlaylistManager() {
		super("Audio230361_PlaylistManager");
	}

	/**
	 * Gets the current Playlist being used by the application.
	 *
	 * @return Playlist - current Playlist being used by the application.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads a Playlist from a Playlist file.
	 * 
	 * @param playlistFileName - Name of the Playlist file to load.
	 * @param maxAgeMillisecs - Maximum age of the Playlist data; zero or less accepts any age.
	 * 
	 * @return Playlist - Playlist loaded from the Playlist file, or null.
	 */
	private Playlist loadPlaylistFromFile(String playlistFileName, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				
				loader.open(this, playlistFileName);
				
				// A cancelled open returns null without changing the status, so it stays LOADING; a
				// failed one sets ERROR_LOADING.
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					// Example: maxAgeMillisecs 86400000 (24 h) and a timestamp 25 h old gives
					// 90000000, which is over the limit, so the status is STALE.
					long playlistDataAgeMillisecs = nowMillisecs - loader.timestamp;
					
					// A negative age (timestamp after now) also counts as STALE, unless
					// maxAgeMillisecs is zero or less.
					if ((maxAgeMillisecs > 0) && ((playlistDataAgeMillisecs < 0) || (playlistDataAgeMillisecs > maxAgeMillisecs))) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Gets the current status of the Playlist.
	 *
	 * @param context - Context to access Shared Preferences of a Playlist. 
	 * 
	 * @return PlaylistStatus - Status of the Playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returned as is when nothing has been stored yet.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// This preferences name must match the one in setStatus, or no status is ever found.
		SharedPreferences prefs = context.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws on any string that is not an enum name, so STATUS must only be
			// written through setStatus.
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
	/**
	 * Sets the current Playlist being used by the application.
	 * 
	 * @param currentPlaylist - Playlist to be set as the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio230361_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Saves a Playlist to a Playlist file.
	 * 
	 * @param playlistToSave - Playlist to be saved to the Playlist file.
	 * @param playlistFileName - Name of the Playlist file to be saved.
	 */
	private void savePlaylist(Playlist playlistToSave, String playlistFileName) {
		// A null or empty name reports ERROR_SAVING; a null name is left out of the error
		// broadcast.
		if ((playlistToSave == null) || (playlistFileName == null) || "".equals(playlistFileName)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFileName, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// Stored in the field so onStartCommand can reach it; onDestroy leaves it alone while the
		// status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlistToSave);
		
		if (this.loader != null) {
			try {
				this.loader.save(this, playlistFileName);
				this.setStatus(PlaylistStatus.SAVED);
	
				Intent intent = new Intent();
				
				intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
				
				this.sendBroadcast(intent);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(playlistFileName, null);
			}
		}	
	}
	
	/**
	 * Sets the status of the Playlist.
	 * 
	 * @param status - Status to set for the Playlist.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = null;
			
			prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message.
	 * 
	 * @param playlistFileName - Name of the Playlist file.
	 * @param playlistId - Playlist ID for playlist expansion.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError.
		intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", this.status.name());
		
		if (playlistFileName != null) {
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.sendBroadcast(intent);		
	}
	
	/**
	 * Checks if a Playlist is in the process of being expanded.
	 * 
	 * @param context - Context to access Shared Preferences of a Playlist. 
	 * 
	 * @return boolean - Whether the Playlist is in the process of being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Checks if a Playlist is in the process of being loaded or expanded.
	 * 
	 * @param context - Context to access Shared Preferences of a Playlist. 
	 * 
	 * @return boolean - Whether the Playlist is in the process of being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Checks if a Playlist is in the process of being saved or expanded.
	 * 
	 * @param context - Context to access Shared Preferences of a Playlist. 
	 * 
	 * @return boolean - Whether the Playlist is in the process of being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
						
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.action.LOAD".equals(action)) {				
				this.setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, i.e. 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlistLoaded = null;
				
				if ((playlistFileName == null) || "".equals(playlistFileName)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFileName, null);
				}
				else {
					playlistLoaded = this.loadPlaylistFromFile(playlistFileName, maxAgeMillisecs);

					// The load counts as cancelled if the flag, the loader or a leftover expander
					// says so; currentPlaylist is then left unchanged.
					if ((this.cancelled == false) && ((this.loader == null) || (this.loader.isCancelled() == false)) && ((this.expander == null) || (this.expander.isCancelled() == false))) {
						if (playlistLoaded != null) {
							if (playlistLoaded != null) {
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// see the new playlist.
								currentPlaylist = playlistLoaded;

								broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
								
								this.sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", playlistFileName);
							
							this.sendBroadcast(broadcastIntent);
						}
					}
					else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFileName, null);
					}
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy so the playlist being expanded cannot change if setCurrentPlaylist is
				// called meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				Playlist playlistExpanded = null;

				if (playlistToExpand != null) {
					final String playlistToExpandId = playlistToExpand.id;
					// All four resource IDs must be passed; a missing one stays 0 and
					// getStringArray then throws.
					final int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// A null file name passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpand = (("".equals(playlistFileName) == false) && intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Set by a CANCEL that reached onStartCommand before this intent was handled.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, playlistToExpand.id);
					}
					else if (playlistToExpand != null) {
						Resources resources = this.getResources();

						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
								
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.category = playlistToExpand.category;
								
								playlistExpanded = expander.expand(fileNames, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					
					// A cancel seen before expanding has already been reported above.
					if (this.status == PlaylistStatus.CANCELLED_EXPANDING) {
					}
					// Also catches a cancel that arrived while the tracks were being built.
					else if ((this.expander != null) && (this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, playlistToExpandId);
					}
					else {
						if (playlistExpanded != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							
							if (playlistExpanded != null) {
								Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Replaced before the broadcast so receivers read the expanded
								// playlist.
								currentPlaylist = playlistExpanded;
								
								broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
								
								this.sendBroadcast(broadcastIntent);
							}
							
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							if (saveAfterExpand) {
								this.savePlaylist(playlistExpanded, playlistFileName);							
							}
						}	
						else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError((String) null, playlistToExpandId);
						}
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String) null, (String) null);
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.action.SAVE".equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				final String playlistFileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.action.CANCEL".equals(action)) {
				// Set here on the main thread so a load or expansion already running on the worker
				// thread can see the cancel.
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is queued like any other and does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
