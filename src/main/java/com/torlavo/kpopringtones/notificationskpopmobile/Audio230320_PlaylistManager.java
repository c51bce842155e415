/*
 * Runs load, expand and save requests for a Playlist one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast. A load reads a file through
 * Playlist.PlaylistLoader, refuses it if it is older than the allowed age, and on success stores
 * it in the static currentPlaylist. An expand rebuilds currentPlaylist from four string-array
 * resources through Playlist.PlaylistExpander and can then save it, and a save writes
 * currentPlaylist to a file. Every step records its PlaylistStatus both in a field and in
 * SharedPreferences, which the static helpers read back. Cancel requests are handled in
 * onStartCommand on the main thread, where they set the shared flag and stop the live loader or
 * expander that the worker checks before reporting.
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

/*
	Loads, expands and saves a playlist in the service's worker thread.
	
	The current status is kept in the SharedPreferences named PREFS_NAME, under the
	key "STATUS", as the name of a PlaylistStatus value (see getStatus()).
	
	Results and errors are sent as broadcasts in the DEFAULT category. They may carry
	EXTRA_STATUS, EXTRA_FILENAME and EXTRA_PLAYLIST_ID to tell which status, file or
	playlist they are about.
*/
public class Audio230320_PlaylistManager extends IntentService
{
	/**
	 * Both setStatus and the static getStatus use this preferences file, so other components can
	 * read the status without binding. "STATUS" is the only key this code writes.
	 */
	private static final String PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.action.CANCEL";
	
	/**
	 * LOADED and SAVED carry the filename. NOT_LOADED carries the status and the filename,
	 * EXPANDED carries the playlist id, and ERROR carries the status plus whichever of filename or
	 * id is known.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist, because it only runs
	 * when cacheInterval > 0.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// one day
	private static final long CACHE_INTERVAL_DEFAULT = 86400000L;
	
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist. The worker replaces it only on a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch loader, expander and
	 * cancelled from the main thread while the worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Once a cancel request sets this, nothing here clears it, so later loads and expands in the
	 * same instance take the cancelled path.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
	 * it, so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
		IntentService needs a public no-args constructor; the name is given to its worker thread.
	*/
	public Audio230320_PlaylistManager()
	{
		super("Audio230320_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return (currentPlaylist); }
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed. A failure sets ERROR_LOADING; on a cancel the status is left as the
	 * caller set it.
	 */
	private Playlist loadPlaylist(String filename, long cacheInterval)
	{	
		Playlist playlist = null;
		// The loader is stored in the field before opening so that a cancel or onDestroy on the
		// main thread can mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{	
					/*
						A file older than cacheInterval (if one is given) is stale and not used.
					*/
					long age = now - loader.timestamp;
					// For example, with cacheInterval 86400000 and a file timestamp 90000000 ms
					// before now, age 90000000 is over the limit and the file is STALE. A negative
					// age means the timestamp is in the future, and that also counts as stale.
					if (cacheInterval > 0 && (age < 0 || age > cacheInterval))
					{	
						setStatus(PlaylistStatus.STALE);
					}
					else
					{	
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e)
			{
				// other unexpected i/o error... ?
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}
	
	/*
		Reads the status last stored by setStatus().
	*/
	static PlaylistStatus getStatus(ContextWrapper context)
	{	
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return (status);
	}
	
	/**
	 * Replaces the playlist that later ACTION_EXPAND and ACTION_SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{	
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field while the status is SAVING is what makes onDestroy leave
			// this save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{	
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				// The early return keeps a successful save from falling through to the
				// ERROR_SAVING path below, which is reached by rejected input or an IOException.
				return;
			}
			catch (IOException ioe)
			{	
				// other unexpected i/o error... ?
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{	
				edit.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so the new status is stored before the next step
				// of the worker runs.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) { return (getStatus(context) == PlaylistStatus.EXPANDING); }
	
	static boolean isLoading(ContextWrapper context) 
	{	
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so during an expand
		// both helpers return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{	
		/*
			Returns true while a playlist is being saved or expanded.
		*/
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() { super.onCreate(); }
	
	@Override
	public void onDestroy()
	{	
		/*
			Stop a running load, but let a save finish.
		*/
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// The expander is cancelled whenever it is pending or running, whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{	
		if (intent != null)
		{	
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{	
				// LOADING is stored before the filename is checked, so a missing filename still
				// moves from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the intent has no max-age extra, the one-day default applies.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, CACHE_INTERVAL_DEFAULT);
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					/*
						Only report the result if nothing was cancelled meanwhile.
					*/
					if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled()))
					{	
						if (pl != null)
						{	
							if (pl != null)
							{
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only here. A failed or cancelled
								// load keeps the playlist that was there before.
								currentPlaylist = pl;
								loaded.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loaded);
							}
						}
						else
						{	
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is the one loadPlaylist() left: STALE, NOT_FOUND
							// or ERROR_LOADING.
							loaded.putExtra(EXTRA_STATUS, status.name());
							loaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loaded);
						}
					}
					else 
					{
						// The cancelled path overwrites whatever status loadPlaylist left.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{	
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// The expand works on the current playlist. When there is none it ends in
				// ERROR_EXPANDING with neither id nor filename.
				Playlist pl = currentPlaylist; 
				if (pl != null)
				{
					playlistId = pl.id;
					// All four resource ids must be supplied, because the default 0 is not a valid
					// id for getStringArray.
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off. With a null filename the extra
					// still decides, and savePlaylist then refuses the null name with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					// The shared flag is checked before any resources are read, so an earlier
					// cancel ends the request without building anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						pl = null;
						return;
					}
					else
					{	
						/*
							Build the expanded playlist from the string-array resources named in the extras.
						*/
						if (pl != null)
						{
							Resources res = getResources();
							if (res != null)
							{	
								// The expander is stored in the field before expand() runs so that
								// a cancel arriving meanwhile can reach it.
								expander = new Playlist.PlaylistExpander(pl.id, pl.name);
								if (expander != null)
								{
									String[] fileNames = res.getStringArray(files);
									String[] trackTitles = res.getStringArray(titles);
									String[] trackDescriptions = res.getStringArray(descriptions);
									String[] trackTypes = res.getStringArray(types);
									Playlist.PlaylistExpander builder = expander;
									// The description and name are copied so that the expanded
									// playlist keeps the loaded playlist's metadata.
									builder.description = pl.description;
									builder.name = pl.name;
									pl = builder.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
								}
								else pl = null;
							}
							else pl = null;
						}
					}
					// A cancel seen after expanding wins over the built result, and
					// currentPlaylist is left unchanged.
					if (!(expander != null && expander.isCancelled()))
					{	
						if (pl != null)
						{
							// When saving follows, the stored status moves on from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (pl != null)
							{	
								Intent expanded = new Intent();
								expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = pl;
								expanded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
								sendBroadcast(expanded);
							}
							/*
								Save the expanded playlist if the intent asked for it.
							*/
							if (save) savePlaylist(pl, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{	
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist stores ERROR_SAVING and broadcasts the
				// error with the filename.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{	
				/*
					Nothing to do here - cancelling is handled in onStartCommand().
				*/
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
	 * worker is busy with an earlier request. The cancel intent is still passed to super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{	
		// A null intent maps to "", which never matches ACTION_CANCEL.
		String action = intent != null ? intent.getAction() : "";
		if (ACTION_CANCEL.equals(action))
		{	
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			// Stopping the service also leads to onDestroy, which checks the loader and expander
			// again.
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}
}
