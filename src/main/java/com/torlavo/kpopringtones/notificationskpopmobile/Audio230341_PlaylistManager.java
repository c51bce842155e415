/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each step records a PlaylistStatus both in the status
 * field and in a private preferences file, so the static helpers can check progress from any
 * context. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * uses as its source and SAVE writes out, so a LOAD or setPlaylist must come first. CANCEL is
 * handled on the main thread in onStartCommand, which flags the worker-side loader and expander
 * through volatile fields.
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

public class Audio230341_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the last status written by setStatus; the broadcasts read it for their
	 * STATUS extra, so it must be set before a broadcast goes out.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; each load and each save replaces the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static so the playlist outlives this service instance and can still be read through
	 * getPlaylist after the service stops; a successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent and never reset, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled = false;
	
	public Audio230341_PlaylistManager() {
		// The name is passed to IntentService for its worker thread; the initial UNKNOWN status is
		// kept only in memory and is not written to preferences.
		super("Audio230341_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Reads the status persisted by setStatus from the same preferences file name; with no STATUS
	 * key yet it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (sp != null) {
			if (sp.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name, so only setStatus should write this key.
				status = PlaylistStatus.valueOf(
						sp.getString("STATUS", 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager", 
				Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				
				e.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}

	/**
	 * Because the status is persisted, these checks reflect the last recorded step even when no
	 * service instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.LOADING == status)
				|| (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((PlaylistStatus.SAVING == status)
				|| (PlaylistStatus.EXPANDING == status));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is pending or running is marked cancelled unless the current step is
		// SAVING, so a save under way is not interrupted here; a pending or running expander is
		// cancelled whatever the status.
		if ((PlaylistStatus.SAVING != status)
				&& (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a load or expansion
	 * already running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still pending
				// or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to super and queued, which is why onHandleIntent has
		// an empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			// process the action in the intent, if any
			String action = intent.getAction();
			if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.action.LOAD".equals(action)) {
				String filename = null;

				// get the filename of the playlist from the intent extras
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent
						.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// A missing extra defaults to 86400000 ms, that is 24 hours; loadPlaylist treats
				// zero or a negative value as no age limit.
				long maxAgeMS = 
						intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 
								86400000L);
				
				// load the playlist
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING; the ERROR broadcast
				// then carries a FILENAME extra only for the empty string.
				if ((filename != null) && !"".equals(filename)) {
					// try to load the playlist
					playlist = loadPlaylist(filename, maxAgeMS);
					// A cancel arriving during loadPlaylist is caught here even if the load
					// succeeded; the loaded playlist is then dropped and CANCELLED_LOADING
					// replaces whatever status loadPlaylist set.
					if (cancelled 
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent so a receiver
						// calling getPlaylist gets the newly loaded one; the status is FRESH at
						// this point.
						setPlaylist(playlist);
						broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					// The status extra is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", 
							status.name());
					broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// get the data for the playlist to expand from the current playlist
				Playlist source = null;
				Playlist target = null;
				String targetId = null;
				boolean failed = false;
				boolean expandAndSave = false;
				// Expansion works on the shared currentPlaylist; with none set, the request fails
				// with ERROR_EXPANDING and the error carries no playlist id.
				source = currentPlaylist;
				if (source != null) {
					targetId = source.id;
					
					// A missing resource id defaults to 0, which is not a valid resource, so
					// getStringArray below throws Resources.NotFoundException; callers must supply
					// all four ids.
					int filesResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 
							0);
					int titlesResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
							0);
					String filename = 
							intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
					// An empty filename skips reading SAVE_AFTER_EXPANDING, so the expanded
					// playlist is not saved.
					if (!"".equals(filename)) {
						expandAndSave = intent.getBooleanExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					}
					
					// Catches a cancel that arrived before expansion starts; one arriving while
					// expand runs is caught by the isCancelled check after it.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						failed = true;
						return;
					}
					else if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field rather than a local so onStartCommand and
							// onDestroy can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null) {
								String[] resFiles = res.getStringArray(filesResId);
								String[] resTitles = res.getStringArray(titlesResId);
								String[] resDescriptions = res.getStringArray(descriptionsResId);
								String[] resTrackTypes = res.getStringArray(trackTypesResId);
								expander.description = source.description;
								expander.category = source.category;
								target = expander
										.expand(
												resFiles, 
												resTitles, 
												resDescriptions, 
												resTrackTypes)
										.build();
							}
							else {
								failed = true;
							}
						}
						else {
							failed = true;
						}
					}
					else {
						failed = true;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The error carries the source playlist's id, since the target may not have been
				// built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetId);
					return;
				}
				if (!failed && (target != null)) {
					// EXPANDED is set and its broadcast sent before any save, so receivers get
					// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR from savePlaylist.
					setStatus(PlaylistStatus.EXPANDED);

					if (target != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setPlaylist(target);
						broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", 
								target.id);
						sendBroadcast(broadcast);
					}
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING,
					// overwriting EXPANDED.
					if (expandAndSave) {
						savePlaylist(target, intent.getStringExtra(
								"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"));
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, targetId);
					return;
				}
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = 
						intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds; if nothing was loaded, expanded or set
				// yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
				// nothing to do here
			}
		}
	}

	/**
	 * Lets other components supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException. Cancel leaves
	 * the status at LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;

		// initialize the loader and load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// save the current timestamp to calculate age later
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// stop if the loader was cancelled or failed
				if (loader.isCancelled() || loader.isFailed()) {
					// A cancelled open returns null without setting a status, so the caller's
					// cancel check decides the outcome.
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// now was taken before open, so age counts from the start of this load; with the
				// default limit 86400000 and a timestamp 90000000 ms before now, age 90000000
				// exceeds the limit and the file is STALE, and a timestamp after now gives a
				// negative age, also STALE.
				long age = now - loader.timestamp;
				if ((maxAgeMS > 0) && ((age < 0) || (age > maxAgeMS))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				// just set status to error
				//   that the file wasn't found
				//   and return null
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// send the broadcast
					Intent broadcast = new Intent();
					broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached on invalid input or an IOException from save; the success path returns before
		// this.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/**
	 * Each error broadcast carries the current status name, so callers set the failing status
	 * first; FILENAME and PLAYLIST_ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// something went wrong
		// send the broadcast
		Intent broadcast = new Intent();
		broadcast.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230341.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", 
				status.name());
		if (filename != null) {
			broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		sendBroadcast(broadcast);
	}
	
}
