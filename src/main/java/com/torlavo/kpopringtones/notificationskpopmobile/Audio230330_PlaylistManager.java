/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, or saves it, and reports each outcome by broadcast. The platform runs
 * onHandleIntent for one queued intent at a time on a worker thread, while onStartCommand runs on
 * the main thread and handles CANCEL at once by setting a flag and stopping the active loader or
 * expander. The static current playlist links the actions: LOAD sets it, EXPAND reads and replaces
 * it, and SAVE writes it. Every status change is also written to shared preferences, where the
 * static isLoading, isExpanding and isSaving helpers read it from other components.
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
 * Reads, writes, and expands playlists. Runs as an asynchronous service.
 * */
public class Audio230330_PlaylistManager extends IntentService
{
	/**
	 * Set only by a CANCEL intent and never cleared, so once set, every later LOAD or EXPAND
	 * handled by this instance reports cancellation. Volatile because it is written on the main
	 * thread and read on the worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader from the latest load or save, so onStartCommand and onDestroy on the main
	 * thread can mark it cancelled while it works.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Holds the expander of the latest EXPAND so it can be cancelled from the main thread; it is
	 * not cleared afterwards.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the last status passed to updateStatus; broadcastError and the not-loaded
	 * broadcast send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which the platform stops once its
	 * queue is empty, and so other classes in the package reach it through the accessors below.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public Audio230330_PlaylistManager()
	{
		super("Audio230330_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING, playlistLoader is the saver made by savePlaylist, so it is left
		// to finish; otherwise a pending or running load is marked cancelled.
		if (
			(status != PlaylistStatus.SAVING)
			&&
			(playlistLoader != null)
			&&
			((playlistLoader.isPending()) || (playlistLoader.isRunning()))
		)
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
			(playlistExpander != null)
			&&
			((playlistExpander.isPending()) || (playlistExpander.isRunning()))
		)
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// LOAD reads the named file through loadPlaylist, then broadcasts PLAYLIST_LOADED,
			// PLAYLIST_NOT_LOADED or ERROR.
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.action.LOAD".equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"
					);
				
				// Defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, one day; zero or less
				// turns off the age check in loadPlaylist.
				final long maxAgeMillisecs =
					intent.getLongExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
					);
				
				if (
					(filename != null)
					&&
					(!"".equals(filename))
				)
				{
					final Playlist playlist =
						loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load, so a CANCEL arriving mid-load
					// discards any result and yields CANCELLED_LOADING instead of a loaded
					// broadcast.
					if ((!cancelled) && (
						(
							(playlistLoader == null) ||
							(!playlistLoader.isCancelled())
						)
						&&
						(
							(playlistExpander == null) ||
							(!playlistExpander.isCancelled())
						)
					))
					{
						if (playlist != null)
						{
							Intent broadcastIntent = null;
							if (playlist != null)
							{
								broadcastIntent = new Intent();
								broadcastIntent.setAction(
									"com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_LOADED"
								);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT
								);
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
									filename
								);
								sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// A null result without cancellation carries the status loadPlaylist
							// left, such as STALE or NOT_FOUND, in the STATUS extra so receivers
							// can tell why nothing was loaded.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
								"com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
							);
							broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT
							);
							broadcastIntent.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
								status.name()
							);
							broadcastIntent.putExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
								filename
							);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename is rejected before any loader is created.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.action.EXPAND".equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist so the whole expansion works from one source
				// even if currentPlaylist is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					Playlist playlist = null;
					final String currentPlaylistId = sourcePlaylist.id;
					final int filesResId =
						intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
							0
						);
					final int titlesResId =
						intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
							0
						);
					final int descriptionsResId =
						intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
						);
					final int trackTypesResId =
						intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
						);
					final String filename =
						intent.getStringExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"
						);
					// Save only when asked and the filename is not empty; a missing filename still
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(filename)) &&
						intent.getBooleanExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
						);
					// A CANCEL received before this intent started stops the expansion before any
					// resources are read.
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					else
					{
						final Resources res = getResources();
						if (res != null)
						{
							playlistExpander =
								new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name
								);
							if (playlistExpander != null)
							{
								String[] files =
									res.getStringArray(filesResId);
								String[] titles =
									res.getStringArray(titlesResId);
								String[] descriptions =
									res.getStringArray(descriptionsResId);
								String[] trackTypes =
									res.getStringArray(trackTypesResId);
								
								final Playlist.PlaylistExpander expander =
									playlistExpander;
								expander.id = sourcePlaylist.id;
								expander.category = sourcePlaylist.category;
								playlist =
									expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked after expand returns, so a CANCEL sent during expansion discards the
					// built playlist and leaves currentPlaylist unchanged.
					if (
						(playlistExpander != null)
						&&
						(playlistExpander.isCancelled())
					)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else
					{
						if (playlist != null)
						{
							updateStatus(PlaylistStatus.EXPANDED);
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
									"com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
								);
								broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT
								);
								// The expanded playlist replaces the shared one before the
								// broadcast goes out, so receivers calling getCurrentPlaylist see
								// it.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id
								);
								sendBroadcast(broadcastIntent);
							}
							// Saving happens after the EXPANDED broadcast, so receivers may see
							// the expanded playlist before PLAYLIST_SAVED or ERROR arrives.
							if (saveAfterExpanding == true)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes whatever playlist is current, which is null unless a LOAD, EXPAND or
				// setCurrentPlaylist call has set one; in that case savePlaylist reports
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"
					)
				);
				return;
			}
			// Cancellation is carried out in onStartCommand before the intent is queued, so
			// nothing is left to do when it reaches the worker thread.
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.action.CANCEL".equals(action))
			{
				// no-op
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent would only see
			// it after the current work finishes.
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.action.CANCEL".equals(action))
			{
				// Both the flag and any active loader or expander are marked, since the load and
				// expand paths test different ones at different points.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which again cancels a loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Opens the file, compares its stored timestamp with the current time, and reads the playlist
	 * only when it is fresh enough. Returns null on stale, missing, failed or cancelled loads,
	 * having set the matching status in every case except cancellation.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillisecs
	)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before opening, so slow file access does not add to the
				// measured age.
				final long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (
					(!playlistLoader.isCancelled()) &&
					(!playlistLoader.isFailed())
				)
				{
					final long ageMillisecs =
						currentTimeMillis - playlistLoader.timestamp;
					// Example with the one-day default: a timestamp 90000000 ms old gives an age
					// over 86400000, so the result is STALE and nothing is read. A timestamp in
					// the future gives a negative age, which also counts as stale.
					if (
						(
							(maxAgeMillisecs > 0)
							&&
							((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))
						)
					)
					{
						updateStatus(PlaylistStatus.STALE);
					}
					else 
					{
						playlist = playlistLoader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// This catch must come before the IOException one because FileNotFoundException is
				// a subclass; it lets receivers tell a missing file from other I/O failures.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(
		final Playlist playlist,
		final String filename
	)
	{
		// Writes the playlist through a loader built around it and broadcasts PLAYLIST_SAVED. A
		// null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING and an error broadcast carrying the filename.
		if (
			(playlist != null)
			&&
			(filename != null)
			&&
			(!"".equals(filename))
		)
		{
				updateStatus(PlaylistStatus.SAVING);
				// Replacing playlistLoader with the saver is what onDestroy relies on when it
				// skips cancelling during SAVING.
				playlistLoader =
					new Playlist.PlaylistLoader(playlist);
				if (playlistLoader != null)
				{
					
					try
					{
						playlistLoader.save(this, filename);
						updateStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							"com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.PLAYLIST_SAVED"
						);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
							filename
						);
						sendBroadcast(broadcastIntent);
						// Returning here skips the shared failure path below.
						return;
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(
		final String filename,
		final String playlistId
	)
	{
		// Sends the ERROR broadcast with the current status name, so callers must set the failure
		// status with updateStatus first. The filename and playlist id are added only when
		// non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
			"com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager.broadcast.ERROR"
		);
		broadcastIntent.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		broadcastIntent.putExtra(
			"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename != null)
		{
			broadcastIntent.putExtra(
				"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(
				"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager",
				Context.MODE_PRIVATE
			);
		if (
			(prefs != null)
			&&
			(prefs.contains("STATUS"))
		)
		{
			status =
				PlaylistStatus.valueOf(
					prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
					)
				)
			;
		}
		return status;
	}
	
	private void updateStatus(final PlaylistStatus newStatus)
	{
		// Updates the field and the STATUS preference together, so this service and components
		// calling readStatus agree.
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230330.PlaylistManager",
				Context.MODE_PRIVATE
			);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(
					"STATUS",
					newStatus.name()
				);
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// An expansion also counts as loading.
		return
			(status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)
		;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
	    return
	        (status == PlaylistStatus.SAVING) ||
	        (status == PlaylistStatus.EXPANDING)
	    ;
	}
}
