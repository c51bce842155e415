/*
 * An IntentService that loads a playlist file, expands the in-memory playlist from string-array
 * resources and saves it, driven by LOAD, EXPAND, SAVE and CANCEL intent actions. onHandleIntent
 * handles one intent at a time on the worker thread and reports each result as a broadcast
 * carrying filename, status or playlist id extras. Every step goes through setStatus, which also
 * persists the status name so the static getStatus and is* helpers can read it from any
 * ContextWrapper. The loaded or expanded playlist lives in a static field shared across instances,
 * and EXPAND works on whatever LOAD or setCurrentPlaylist left there. CANCEL is intercepted in
 * onStartCommand on the main thread, so it can flag the running task.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230346_PlaylistManager extends IntentService {
	public Audio230346_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio230346_PlaylistManager");
	}


	
	/**
	 * These three fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Nothing resets this flag, so once CANCEL arrives, every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * This holds the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast
	 * read this copy rather than the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The playlist is static, so it outlives one service instance and is what EXPAND and SAVE
	 * operate on.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is not found, and the
	 * status records which. A maxAgeSecs of zero or less skips the age check. A negative fileAge
	 * (timestamp later than the start) counts as stale. Example: start 10000, timestamp 4000 gives
	 * fileAge 6000, which is fresh if maxAgeSecs >= 6000.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeSecs) {
		Playlist playlist = null;
		
		// The loader is stored in the field rather than a local so a CANCEL handled in
		// onStartCommand, or onDestroy, can mark it cancelled while open is running.
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				long loadStartedAt = System.currentTimeMillis();

				loadTask.open(this, filename);
				// On cancel the status is left as the caller set it (LOADING), on failure it is
				// ERROR_LOADING, and null is returned.
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					// onHandleIntent passes the MAX_AGE_MILLISECS extra here, defaulting to
					// 86400000, so both sides of the comparison are in milliseconds.
					long fileAge = loadStartedAt - loadTask.timestamp;
					if (maxAgeSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeSecs)) {
						// FRESH is set only after read returns, so an IOException from read is
						// reported as ERROR_LOADING instead.
						playlist = loadTask.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loadTask.isFailed()) {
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


	/**
	 * This returns UNKNOWN until setStatus has stored a value; Enum.valueOf throws
	 * IllegalArgumentException if the stored name is not a current constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file name must match the one in setStatus, or reads and writes would go
		// to different files.
		SharedPreferences sp = c.getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = Enum.valueOf(PlaylistStatus.class, 
					sp.getString("STATUS", 
							PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING, and the error
	 * broadcast carries the filename only if it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// A new loader wrapping the playlist replaces loadTask, so a CANCEL arriving during the
		// save targets this loader.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask != null) {
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", 
						filename);
				
				sendBroadcast(broadcastIntent);
				// Returning here keeps the success path from falling through to the ERROR_SAVING
				// code below, which is reached only after an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}
	
	
	/**
	 * commit writes synchronously, so the stored status is already current when any broadcast sent
	 * after this call is received.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	

	/**
	 * The STATUS extra comes from the status field, so callers set the status first. For example,
	 * a cancelled expand sends CANCELLED_EXPANDING with a PLAYLIST_ID and no FILENAME.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcastIntent);
	}


	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless the status is SAVING, which
		// leaves a save alone. The expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING
				&& loadTask != null 
				&& (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		
		super.onDestroy();
	}



	/**
	 * Each branch sets a status, sends a broadcast and returns, so exactly one action is handled
	 * per intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);

				// A null or empty filename skips loading and falls through to ERROR_LOADING below.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Check for cancellation
					if (cancelled || 
							(loadTask != null && loadTask.isCancelled())
							|| (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						return;
					}
					
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The playlist is stored before the broadcast goes out, so receivers
							// calling getCurrentPlaylist see the new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", 
									filename);

							sendBroadcast(broadcastIntent);
						}
						
						return;
					}

					// The playlist is null without a cancel; the STATUS extra tells why (STALE,
					// NOT_FOUND or ERROR_LOADING).
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(broadcastIntent);
					return;
				}

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist comes from an earlier LOAD or from setCurrentPlaylist; without one,
				// the branch ends with ERROR_EXPANDING and no id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
					// Missing resource-id extras default to 0, and getStringArray throws
					// Resources.NotFoundException for id 0.
					int filesResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveResult = 
							!"".equals(filename) 
							&& intent.getBooleanExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false);

					Playlist expandedPlaylist = null;

					// Check for cancellation
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is kept in the field so CANCEL or onDestroy can call
							// cancel on it during expand.
							expandTask = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.name);
							if (expandTask != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander expander = expandTask;
								// The id and name go to the constructor, while source and
								// description are copied onto the expander before expand runs.
								expander.source = currentPlaylist.source;
								expander.description = currentPlaylist.description;

								expandedPlaylist = expander.expand(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Check for cancellation
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}

					if (expandedPlaylist != null) {
						// After EXPANDED is set, a save that follows moves the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expandedPlaylist);

							broadcastIntent.putExtra(
									"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);

							sendBroadcast(broadcastIntent);
						}
							
						if (saveResult) {
							savePlaylist(expandedPlaylist, filename);
						}
						
						return;
					}

					// This is reached when the resources or the expander were null, or when build
					// returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.action.SAVE"
					.equals(action)) {
				// savePlaylist sets SAVING again after checking its inputs, or ERROR_SAVING if
				// they fail.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(
						"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
				
				return;
			}
			
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}



	/**
	 * This runs on the main thread before super queues the intent, so a CANCEL takes effect while
	 * the worker thread is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}

				// stopSelf ends the service, so onDestroy runs its own cancellation of any task
				// still pending.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}



}
