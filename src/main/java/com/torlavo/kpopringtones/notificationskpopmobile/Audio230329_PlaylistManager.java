/*
 * Loads, expands and saves one shared current playlist on the IntentService worker thread, and
 * reports each outcome to other components by broadcast. Each step's status is kept in a field and
 * persisted to SharedPreferences so the static helpers can read it. LOAD reads a file through a
 * PlaylistLoader and rejects it by age. EXPAND builds a new playlist from the current one plus
 * four resource string arrays, then may save it. SAVE writes the current playlist. CANCEL is
 * caught in onStartCommand on the main thread so it can flag the loader or expander of the request
 * already running, since queued intents are handled one at a time.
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

public class Audio230329_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL, after which the instance stops itself.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	
	public Audio230329_PlaylistManager() {
		super("Audio230329_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed. If the loader
	 * failed, status is ERROR_LOADING; if it is only cancelled, status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// The time is taken before opening, so the age is measured from when loading
				// began; with maxAge 86400000 and a timestamp 25 hours old, age is 90000000, which
				// exceeds maxAge, so the result is STALE and p stays null, while a maxAge of zero
				// or less skips the check.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// When the loader is cancelled, no status is set here, so the LOADING status set
				// by onHandleIntent remains.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A playlist older than maxAge, or dated in the future, is stale
					if (maxAge>0 && (age<0 || age>maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Reads the status persisted by setStatus from any context, giving UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * error becomes false only after the file write returns, so a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean error = true;
		if (p!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader!=null) {
				try {
					loader.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and the persisted copy together; commit() writes synchronously, so a
	 * static status query made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e!=null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so each caller sets the specific failure
	 * status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null) i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (getStoredStatus(cw)==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStoredStatus(cw);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish its write, while a pending or running load is
		// marked cancelled by setting its state directly; the expander is cancelled in either
		// case.
		if (status!=PlaylistStatus.SAVING) {
			if (loader!=null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent i) {
		if (i!=null) {
			String action = i.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAge = i.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename!=null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that was read is
					// still discarded if CANCEL arrived meanwhile.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p!=null) {
						if (p!=null) {
							Intent loaded = new Intent();
							loaded.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers
							// calling getCurrentPlaylist get the new one.
							currentPlaylist = p;
							loaded.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loaded);
						}
					} else {
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers why no playlist came back: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoaded.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
					}
				} else {
					// A missing or empty filename is reported as a load error, and no read is
					// attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is kept so the expansion works on one base even if the shared field
				// changes meanwhile.
				Playlist base = currentPlaylist;
				if (base!=null) {
					String playlistId = base.id;
					int titlesResId = i.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = i.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = i.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					int filesResId = i.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					String filename = i.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// The save flag is read only when the filename is not empty, and savePlaylist
					// itself rejects a null filename.
					if (!"".equals(filename)) {
						saveAfterExpanding = i.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist prev = null;
					// This early check avoids reading resources when CANCEL already arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base!=null) {
						Resources res = this.getResources();
						if (res!=null) {
							// The expander takes the base's id and name and copies its
							// description, author and category, then builds a new playlist from
							// the four parallel arrays.
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (expander!=null) {
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								expander.description = base.description;
								expander.author = base.author;
								expander.category = base.category;
								prev = expander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The id captured before expanding is used, so the error still names the base
					// playlist when prev is null.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (prev!=null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (prev!=null) {
								Intent expanded = new Intent();
								expanded.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = prev;
								expanded.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", prev.id);
								sendBroadcast(expanded);
							}
							// The save runs after the EXPANDED broadcast, so the status moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) savePlaylist(prev, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so no filename and no
					// id are reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever the shared playlist holds when this intent is reached in
				// the queue.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String filename = i.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			} else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancel is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
			// This runs before the intent is queued, so it reaches work that is already running;
			// the intent still goes to super and later reaches onHandleIntent, where it does
			// nothing.
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230329.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader!=null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
