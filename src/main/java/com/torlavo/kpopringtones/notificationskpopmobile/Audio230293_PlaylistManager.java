/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a saved file through
 * Playlist.PlaylistLoader and rejects one older than a maximum age, ACTION_EXPAND builds a new
 * playlist from the current one plus four string-array resources and may then save it, and
 * ACTION_SAVE writes the current playlist. The static currentPlaylist links the steps: load and
 * expand set it, while expand and save read it, so those two need an earlier load or
 * setCurrentPlaylist. Load, expand and save store a PlaylistStatus in shared preferences before
 * broadcasting their outcome. ACTION_CANCEL takes effect in onStartCommand on the main thread.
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

public class Audio230293_PlaylistManager extends IntentService {

	protected static final String INTENT_PREFIX =
			"com.torlavo.kpopringtones.notificationskpopmobile.Audio230293.PlaylistManager";

	public static final String ACTION_CANCEL = INTENT_PREFIX + ".action.CANCEL";
	public static final String ACTION_EXPAND = INTENT_PREFIX + ".action.EXPAND";
	public static final String ACTION_LOAD = INTENT_PREFIX + ".action.LOAD";
	public static final String ACTION_SAVE = INTENT_PREFIX + ".action.SAVE";

	public static final String BROADCAST_ERROR = INTENT_PREFIX + ".broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + ".broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys are built from a different prefix than the action strings, so senders should use
	 * these constants rather than rebuild the strings.
	 */
	private static final String EXTRA_PREFIX =
			"com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager";

	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_PLAYLIST_FILES_RESOURCE_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	public static final String PREFS_NAME = INTENT_PREFIX;
	public static final String PREFS_STATUS = "STATUS";

	/**
	 * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; ACTION_LOAD uses this when the intent carries
	 * no EXTRA_MAX_AGE_MILLIS.
	 */
	public static final long DEFAULT_MAX_AGE_MILLIS = 86400000;  // ms = 1 day

	/**
	 * Static, so it outlives each service instance and is how a playlist passes from one action to
	 * the next and to other classes through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and reach these while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only in onStartCommand on ACTION_CANCEL and read by the load and expand branches.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last stored status; broadcastError and the not-loaded broadcast read
	 * it for EXTRA_STATUS, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio230293_PlaylistManager() {
		super("Audio230293_PlaylistManager");
	}

	/**
	 * May be null until a load, expand or setCurrentPlaylist has stored a playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The stored
	 * status tells which, except that a cancel after the header leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    	Playlist playlist = null;

		// Load the playlist...
		loader = new Playlist.PlaylistLoader();
        // The loader goes into the field, not a local, so the main thread can mark it cancelled
        // while open or read is running.
        if (loader != null) {
            try {
				// The time is taken before open, so the time spent opening does not add to the
				// file's age.
				long now = System.currentTimeMillis();
 				loader.open(this, filename);

 				// Bail if cancelled...
 				if (!loader.isCancelled() && !loader.isFailed()) {

					// Check how old the playlist is...
					long age = now - loader.timestamp;

					// A maxAgeMillis of 0 or less turns the check off. With the one-day default, a
					// timestamp 25 h old gives an age of 90,000,000 > 86,400,000, so STALE; a
					// timestamp in the future gives a negative age and is also STALE.
					if ((maxAgeMillis > 0) &&
							((age < 0) || (age > maxAgeMillis))) {
						// File is too old to use...
						setStatus(PlaylistStatus.STALE);
						playlist = null;

					} else {
						// File is ok to use...
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
 				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
 				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so this catch has to come before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
        }
        return playlist;
    }
    
	/**
	 * Retrieves the last Playlist save/load/expand status from shared
	 * preferences.
	 */
    static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		// A missing key yields UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
			String s = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// setStatus writes status.name(), so valueOf maps it back; a string that is not a
			// constant name would throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(s);
		}
    	return status;
    }

	/**
	 * Lets other code supply the source for ACTION_EXPAND or ACTION_SAVE without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true, so a null playlist, a null or empty filename, or an IOException from save
		// all fall through to ERROR_SAVING.
		boolean error = true;

	    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// SAVING is stored before writing, so isSavingOrExpanding reports true during the
			// write and onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);

		    // Create a loader with which to save the playlist...
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) return;
	        try {
				// Save the Playlist...
	            loader.save(this, filename);
	            // SAVED is stored before the broadcast, so a receiver that calls getStoredStatus
	            // sees it.
	            setStatus(PlaylistStatus.SAVED);

	    		// Broadcast the event...
	    		Intent intent = new Intent();			
	    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	    		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	    		sendBroadcast(intent);
	            error = false;

	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    
	    // Broadcast any error...
	    if (error) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	// The filename may be null here; broadcastError then leaves out that extra.
	    	broadcastError(filename, null);
	    }
	}

	/**
	 * commit() writes synchronously, so the new value is stored before any broadcast that follows
	 * and a receiver reading getStoredStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();			
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStoredStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True only when the last stored status is one of the two named values; after SAVED, for
	 * example, all three helpers return false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStoredStatus(cw);
		return ((s == PlaylistStatus.LOADING) ||
				(s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStoredStatus(cw);
		return ((s == PlaylistStatus.SAVING) ||
				(s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A loader doing a save is left alone so the write is not cut short; a loading loader or an
	 * expander still running or pending is cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, so load, expand and save from this service
	 * never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

        // Check for weirdness...
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is stored first so isLoadingOrExpanding reports it while the file is read.
        	setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);

            // Attempt to load the playlist...
            Playlist playlist = null;
            // A null or empty filename is reported as ERROR_LOADING without trying to open
            // anything.
            if ((filename != null) && !"".equals(filename)) {
            	playlist = loadPlaylist(filename, maxAgeMillis);
            } else {
            	// No file to load from...
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            	return;
            }

            // Don't broadcast if it was cancelled...
            if (cancelled ||
            		((loader != null) && loader.isCancelled()) ||
            		((expander != null) && expander.isCancelled())) {
            	// Any cancellation (the service flag, the loader or the expander) overrides the
            	// result, even a playlist already read, and is reported through BROADCAST_ERROR.
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
            	return;
            }

            // A null here means STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, and
            // EXTRA_STATUS tells which.
            if (playlist == null) {
            	// Broadcast the failed load...
				Intent i = new Intent();			
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
				sendBroadcast(i);

            } else {
				// The playlist replaces currentPlaylist before the broadcast because the intent
				// carries only the filename; receivers fetch the playlist with getCurrentPlaylist.
				if (playlist != null) {
		            // Save the Playlist for broadcasting...
					currentPlaylist = playlist;

					// Broadcast the load success...
					Intent i = new Intent();			
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					sendBroadcast(i);
				}
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);

        	// A local copy keeps one snapshot even if setCurrentPlaylist is called while the
        	// expansion runs.
        	Playlist sourcePlaylist = currentPlaylist;
        	if (sourcePlaylist == null) {
        		// Nothing to expand...
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}

        	// Get the Playlist ID...
        	String playlistId = sourcePlaylist.id;

        	Playlist playlist = null;

        	// Find the resource IDs...
			final int filesResourceId =
					intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESOURCE_ID, 0);
			// Each resource id defaults to 0 when missing, and getStringArray throws
			// Resources.NotFoundException for an id that names no array, so the caller must send
			// all four.
			final int titlesResourceId =
					intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
			final int descResourceId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
			final int trackTypesResourceId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
			
			// Find the save settings...
			String filename =
					intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			// A null filename does not equal "", so the extra decides: with the extra true, the
			// save runs and savePlaylist reports ERROR_SAVING. An empty filename forces false
			// whatever the extra says.
			boolean saveTracks =
					!"".equals(filename) ?	intent.getBooleanExtra(
							EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false) : false;
            
            // Don't broadcast if it was cancelled...
            if (cancelled) {
            	// Checked before any resources are read, so an earlier cancel skips the expansion
            	// entirely.
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, sourcePlaylist.id);
            	return;

            	// Expand the TrackInfo for the tracks...
            } else if (sourcePlaylist != null) {
            	Resources res = getResources();
            	if (res != null) {
	                // Stored in the field before expand runs so a cancel from the main thread can
	                // reach it.
	                expander = new Playlist.PlaylistExpander(
	 	        			sourcePlaylist.id, sourcePlaylist.name);
	                if (expander != null) {

	    				// Get the track information passed in the Intent...
	    				String[] files = res.getStringArray(filesResourceId);
	    				String[] titles = res.getStringArray(titlesResourceId);
	    				String[] descs = res.getStringArray(descResourceId);
	    				String[] trackTypes = res.getStringArray(trackTypesResourceId);						
		                
	    				// Expand the playlist...
		    			playlist = expander.expand(
		    					files, titles, descs, trackTypes).build();
	                }
	            }
            }
            
            // Don't broadcast if it was cancelled...
            if ((expander != null) &&
            		expander.isCancelled()) {
            	// A cancel during expansion throws away the built playlist: no broadcast of
            	// success and no save.
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
            }

            if (playlist == null) {
            	// Null here means getResources returned null or build produced no playlist.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);

            } else {
            	// EXPANDED is stored before the broadcast; a later save then replaces it with
            	// SAVING, SAVED or ERROR_SAVING.
            	setStatus(PlaylistStatus.EXPANDED);
            	
				if (playlist != null) {
		            // Save the Playlist for broadcasting...
					currentPlaylist = playlist;

					// Broadcast the expand success...
					Intent i = new Intent();			
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The success broadcast carries the new playlist's id, while the error paths
					// use the source playlist's id.
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(i);
				}

				// Save the Playlist...
				if (saveTracks) {
					// The save runs after the expanded broadcast, so receivers can get
					// BROADCAST_PLAYLIST_EXPANDED before BROADCAST_PLAYLIST_SAVED.
					savePlaylist(playlist, filename);
				}
            }
            
        } else if (ACTION_SAVE.equals(action)) {
        	// Stored even when savePlaylist then rejects its inputs and stores ERROR_SAVING; a
        	// null currentPlaylist ends that way.
        	setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
        	// IntentService will automatically stop itself after
        	// onHandleIntent() is called.
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches a load or expand already
	 * running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for special cancel command...
        if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// Cancel loading/expanding...
	        	cancelled = true;
	        	if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	            if (expander != null) {
	            	expander.cancel();
	            }
        		// stopSelf() stops the service, and onDestroy then repeats the cancellation for
        		// anything still pending.
        		stopSelf();
	        }
        }
		// The cancel intent is still queued here and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
