/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast named by the constants below. Progress is kept in a
 * status value that lives both in a volatile field and in private SharedPreferences, so other
 * components can query it through the static checks. The playlist from the last successful load or
 * expand sits in a static field shared across the process, and the expand and save actions work on
 * that playlist. Cancellation arrives through onStartCommand on the main thread, which marks any
 * running loader or expander cancelled; onDestroy does the same for work still running.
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

public class Audio230304_PlaylistManager extends IntentService {
	
	public static final String CLASS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager";
	public static final String KEY_EXTRA_PREFIX = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager";

	public static final String	ACTION_LOAD				= CLASS_NAME + ".action.LOAD";
	public static final String	ACTION_SAVE				= CLASS_NAME + ".action.SAVE";
	public static final String	ACTION_EXPAND			= CLASS_NAME + ".action.EXPAND";
	public static final String	ACTION_CANCEL			= CLASS_NAME + ".action.CANCEL";

	public static final String  PLAYLIST_LOADED			= CLASS_NAME + ".broadcast.PLAYLIST_LOADED";
	public static final String  PLAYLIST_NOT_LOADED		= CLASS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String  PLAYLIST_EXPANDED		= CLASS_NAME + ".broadcast.PLAYLIST_EXPANDED";
	public static final String  ERROR					= CLASS_NAME + ".broadcast.ERROR";
	public static final String  PLAYLIST_SAVED			= CLASS_NAME + ".broadcast.PLAYLIST_SAVED";
	
	public static final String	EXTRA_FILENAME					= KEY_EXTRA_PREFIX + ".extra.FILENAME";
	public static final String	EXTRA_FILES_RES_ID				= KEY_EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID				= KEY_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		= KEY_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID		= KEY_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_PLAYLIST_ID				= KEY_EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECS			= KEY_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_STATUS					= KEY_EXTRA_PREFIX + ".extra.STATUS";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING		= KEY_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

	private static final String SP_MANAGER = CLASS_NAME;
	private static final String SP_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; it stays null until a load or expand succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The three fields below are volatile because the worker thread writes them while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A missing key yields UNKNOWN; a stored name that matches no enum constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN; 
	    SharedPreferences sp = cw.getSharedPreferences(SP_MANAGER, Context.MODE_PRIVATE);
	    if (sp != null && sp.contains(SP_STATUS)) {
	    	String statusName = sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
	    	stat = PlaylistStatus.valueOf(statusName);
	    }
		return stat;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat =  getStatus(cw);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus stat =  getStatus(cw);
		return stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus stat =  getStatus(cw);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	public Audio230304_PlaylistManager() {
		super("Audio230304_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save already in progress is left
		// alone.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	/**
	 * The field and the persisted copy are updated together; commit writes synchronously, so a
	 * getStatus call made just after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
	    SharedPreferences sp = getSharedPreferences(SP_MANAGER, Context.MODE_PRIVATE);
	    if (sp != null) {
	        SharedPreferences.Editor ed = sp.edit();
	        if (ed != null) {
	            ed.putString(SP_STATUS, stat.name());
	            ed.commit();
	        }
	    }
	}
	
	/**
	 * Sends the current status name, so a receiver can tell which stage failed.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(intent);		
	}

	/**
	 * Returns null on every failure; the status it leaves (NOT_FOUND, STALE, ERROR_LOADING, or
	 * LOADING after a cancel) tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If open leaves the loader failed or cancelled, this returns null; a failure sets
				// ERROR_LOADING, a cancel leaves the status unchanged.
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isFailed() || loader.isCancelled()) return pl;
				// With a maxAge of 86400000 (one day) and a file written 25 hours ago, age is
				// 90000000, so the playlist is STALE. A timestamp in the future gives a negative
				// age and is also stale. A maxAge of zero or less turns the check off.
				long age = now - loader.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				pl = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return pl;
	}


	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader that does the writing.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);		
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}			
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra given, the maximum age defaults to one day in milliseconds.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist pl = loadPlaylist(filename, maxAge);
			// A loader that reports cancelled after loading is treated as a cancelled load, not as
			// a result.
			if (cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The broadcast carries the status that loadPlaylist set, so receivers can tell a
			// missing file from a stale one or a read error.
			if (pl == null) {
				Intent intent1 = new Intent();
				intent1.setAction(PLAYLIST_NOT_LOADED);
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				intent1.putExtra(EXTRA_STATUS, status.name());
				intent1.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent1);		
				return;
			} else if (pl != null) {
				Intent intent1 = new Intent();
				intent1.setAction(PLAYLIST_LOADED);
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is replaced before the broadcast, so a receiver calling
				// getCurrentPlaylist sees the new one.
				setCurrentPlaylist(pl);
				intent1.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent1);		
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding builds a new playlist from four parallel string-array resources and keeps
			// the current playlist's id.
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist pl1 = getCurrentPlaylist();
			if (pl1 == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = pl1.id;
			// A missing resource extra defaults to 0, and each id is passed straight to
			// getStringArray.
			final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
			final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
			final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save needs both the flag and a filename that is not empty. A null filename passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist pl2 = null;			
			if (cancelled) {				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
		    } else if (pl1 != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(pl1.id, pl1.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						// These copies keep the expanded playlist's id, name and source the same
						// as the loaded one.
						Playlist.PlaylistExpander exp = expander;
						exp.source = pl1.source;
						pl2 = exp.expand(files, titles, descriptions, trackTypes).build();
					}
				}
		    }			
			// Checked after expansion, so a cancel that arrives partway through discards the
			// result instead of publishing it.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (pl2 != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (pl2 != null) {
					Intent intent1 = new Intent();
					intent1.setAction(PLAYLIST_EXPANDED);
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared one before the broadcast goes out.
					setCurrentPlaylist(pl2);
					intent1.putExtra(EXTRA_PLAYLIST_ID, pl2.id);
					sendBroadcast(intent1);		
				}
				// The save runs after the EXPANDED broadcast and moves the status on to SAVING,
				// then SAVED or ERROR_SAVING.
				if (saveAfter) savePlaylist(pl2, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}			
		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist the last load or expand stored.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist pl = getCurrentPlaylist();
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * This runs on the main thread as soon as an intent arrives, even while the worker is busy, so
	 * a cancel reaches work already running. The CANCEL intent is still queued and does nothing
	 * when its turn comes. The cancelled flag is never reset, so later LOAD or EXPAND intents
	 * handled by this same instance report as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
