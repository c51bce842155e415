/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and rejects it when it is older than a maximum age, EXPAND fills the current playlist out from
 * four string-array resources and can save it afterwards, and SAVE writes the current playlist to
 * a file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static status checks can read it from any Context. A loaded or expanded playlist is kept in
 * a static field that later EXPAND and SAVE jobs read. Results go out as broadcasts. CANCEL is
 * handled in onStartCommand, which sets flags that the worker checks between steps.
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
 * A component responsible for loading, expanding and saving a playlist in the background.
 * @see Playlist
 * @see Playlist.PlaylistLoader
 */
public class Audio230300_PlaylistManager extends IntentService {

	/**
	 * Replaced by each successful load or expand and read by EXPAND and SAVE, so a playlist must
	 * be loaded before it can be expanded or saved.
	 */
	private static Playlist currentPlaylist;  // shared across all instances
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the persisted status; broadcastError and the not-loaded broadcast report this
	 * field's name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;
	
	public Audio230300_PlaylistManager() {
		super("Audio230300_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than a field, so callers need only a
	 * ContextWrapper, not the service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null on every failure path, with the reason left in status: ERROR_LOADING, STALE or
	 * NOT_FOUND, or, on cancellation, whatever status was already set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before the load. For example, a capture time of 1,000,000 and a
				// timestamp of 900,000 give 100,000 ms elapsed, which is stale if maxAgeMillis is
				// below that.
				long mustHaveBeenLoadedAfter = System.currentTimeMillis();
				loader.open(this, filename);
				
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isFailed() || loader.isCancelled())  // already failed, or cancelled via a separate thread, for example
					return playlist;
				
				// Validate last load time if maxAgeMillis is positive.
				if (maxAgeMillis > 0) {
					long millisElapsedSinceLastLoad = mustHaveBeenLoadedAfter - loader.timestamp;
					// A negative elapsed time, meaning timestamp is later than the capture time, is
					// also treated as stale.
					if ((millisElapsedSinceLastLoad < 0) || (millisElapsedSinceLastLoad > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				// Build the playlist.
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

	/**
	 * Saves through a loader wrapped around the playlist; a null playlist or a null or empty
	 * filename fails at once with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// While status is SAVING, onDestroy does not mark the loader cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		this.loader = new Playlist.PlaylistLoader(playlist);			
		if (loader != null) {
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * With no stored key the result is UNKNOWN; stored values come only from setStatus, which
	 * writes an enum constant's name, so valueOf finds a match.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Receivers learn which failure happened from the STATUS extra; filename and playlist id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);
	}

	@Override
	/**
	 * Called whenever the IntentService is shutting down.  Cancels any
	 * load or expansion that is still running.
	 */
	public void onDestroy() {
		// Cleanup, if needed.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The loader check above skips the SAVING status; the expander is cancelled only while it
		// is pending or running.
		if (expander != null && 
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
			
				String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day; the extra overrides it, and 0 or
				// a negative value turns the age check off.
				long maxAgeMillis = 86400000L; // defaults to 1 day
				maxAgeMillis = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checked after loading, so a cancellation overrides any status loadPlaylist set,
				// including FRESH.
				if (cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					// Cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// Broadcast playlist loaded.
	                if (playlist != null) {
	                	Intent broadcast = new Intent();
	                	broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	// Set before the broadcast, so a receiver calling getCurrentPlaylist gets
	                	// the new playlist.
	                	currentPlaylist = playlist;
	                	broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
	                	this.sendBroadcast(broadcast);
	                }
				} else {
					// Broadcast playlist not loaded.
					Intent broadcast = new Intent();
					broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcast);
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				
				// A missing extra yields 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException; callers must supply all four ids.
				int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so with the flag set the later
				// save fails with ERROR_SAVING instead of being skipped.
				boolean save = !"".equals(filename) && 
						intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				
				// Expand specified playlist to include tracks, titles, etc. references.
				else if (source != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descs = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(typesResId);
							
							// The four arrays are passed together to the expander, and build
							// produces the new playlist that replaces currentPlaylist.
							playlist = expander.expand(files, titles, descs, trackTypes).build();
						}
					}
				}
				
				if (expander != null && expander.isCancelled()) {
					// Cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						// Broadcast playlist expanded.
						Intent broadcast = new Intent();
						broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.sendBroadcast(broadcast);
					}
					// Returning after the save leaves SAVED or ERROR_SAVING as the final status
					// instead of EXPANDED.
					if (save) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// With no playlist loaded or expanded yet, savePlaylist receives null and reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * CANCEL is acted on here, on the main thread, because onHandleIntent works through queued
	 * intents one at a time and would reach it only after the current job; the intent still goes
	 * to super and later hits the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230300.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
