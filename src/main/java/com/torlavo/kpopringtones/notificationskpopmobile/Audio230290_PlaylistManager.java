/*
 * Runs playlist loading, expansion and saving as background jobs, each started by an intent
 * action, and reports each outcome by broadcast. onHandleIntent sends LOAD to loadPlaylist, builds
 * EXPAND results with a Playlist.PlaylistExpander fed from four string-array resources, and sends
 * SAVE to savePlaylist. A successful load or expand replaces the static currentPlaylist, which
 * EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist must come first. Each status change
 * goes through setStatus, which sets the field and persists it in shared preferences, so
 * readStatus and the is... helpers can query it from other components. CANCEL is acted on in
 * onStartCommand, before the intent is queued, so it can flag and stop work already running.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230290_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance and is shared with every caller in the process;
	 * null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status, read by onDestroy and broadcastError; readStatus reads
	 * the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides touch these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Set when a CANCEL action arrives.
	private volatile boolean cancelled;
	
	public Audio230290_PlaylistManager()
	{
		super(Audio230290_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable or too old, or when the loader reports
	 * failed or cancelled; a failure sets ERROR_LOADING, a cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// A new loader for each load, kept in the field so that CANCEL and onDestroy can mark it
		// cancelled while it reads.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// Taken before open, so the age is measured from when loading started.
				final long nowMillis = System.currentTimeMillis();
				
				playlistLoader.open(this, filename);
				
				if (!playlistLoader.isFailed() && !playlistLoader.isCancelled())
				{
					long age = nowMillis - playlistLoader.timestamp;
					
					// A maxAgeMillis of zero or less turns off the age check, and a timestamp in
					// the future counts as stale. With the default of 86400000 (24 h), a file
					// saved 25 h ago has an age of 90000000, so it is STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e1)
			{
				// File doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e1)
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must match the preferences name used by setStatus, or this would always return UNKNOWN.
		SharedPreferences sp = context.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS"))
		{
			// setStatus stores s.name(), so the stored string round-trips through valueOf.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				// An IOException here falls through to ERROR_SAVING below; the return after the
				// success broadcast keeps success from reaching it.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				
				return;
			}
			catch (final IOException e1)
			{
				e1.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus s)
	{
		status = s;
		
		// commit writes synchronously, so the new status is on disk before the caller continues
		// and readStatus in another component sees it.
		SharedPreferences sp = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager", MODE_PRIVATE);
		
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			
			if (ed != null)
			{
				ed.putString("STATUS", s.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(final ContextWrapper context)
	{
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so a running save can finish; an expander is
		// cancelled whatever the status.
		if (PlaylistStatus.SAVING != status)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	// Called on a worker thread.
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// IntentService hands intents to this method one at a time, in arrival order.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// Defaults to 24 hours when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A CANCEL, a cancelled loader, or a cancelled expander yields
					// CANCELLED_LOADING instead of a result.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful load that
								// was not cancelled.
								currentPlaylist = playlist;
								broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers learn the reason from STATUS: STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// Reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each id defaults to 0 when its extra is missing, and 0 is not a valid
					// resource id, so callers must supply all four.
					final int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so with the flag set savePlaylist is
					// still called and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before expanding; a CANCEL that arrives during expand is caught by
					// the isCancelled check below.
					if (!cancelled)
					{
						if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								
								if (playlistExpander != null)
								{
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] trackTitles = resources.getStringArray(titlesResId);
									final String[] trackDescriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									playlistExpander.description = playlist.description;
									
									// Runs on the worker thread; onStartCommand may call cancel on
									// this expander at the same time.
									expandedPlaylist = playlistExpander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
						return;
					}
					
					// Checked after expand so a cancel during expansion discards the result
					// instead of publishing it.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
						return;
					}
					
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded form.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding)
						{
							// Status moves from EXPANDED to SAVING, then to SAVED with a
							// PLAYLIST_SAVED broadcast, or to ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// No current playlist to expand, so there is no playlist id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again itself when its inputs are valid; with bad inputs
				// the status goes from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.action.CANCEL".equals(action))
			{
				// Stays true for the rest of this instance; LOAD checks it after loading and
				// EXPAND before expanding.
				cancelled = true;
				
				if (playlistLoader != null)
				{
					// The loader state is set directly; loadPlaylist and onHandleIntent read it
					// through isCancelled.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// stopSelf with no start id stops the service even if other intents are still
				// queued; onDestroy then cancels the loader and expander again.
				stopSelf();
			}
		}
		
		// super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
		// nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
