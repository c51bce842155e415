/*
 * Background service that loads, expands and saves a playlist one intent at a time on its worker
 * thread, and reports each outcome by broadcast. Every step records a PlaylistStatus in a field
 * and in private SharedPreferences, so other components can query progress through the static
 * readStatus helpers. A successful load or expansion becomes the process-wide current playlist,
 * which EXPAND and SAVE then work from, so those actions depend on an earlier LOAD or
 * setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main thread, and
 * onHandleIntent checks the cancel flags once the loader or expander returns.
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

public class Audio230296_PlaylistManager extends IntentService {

	// Status
    private volatile boolean cancelled;
    /**
     * Last status set by this instance. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Actions
    public static final String INTENT_ACTION_CANCEL =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.action.CANCEL";
    public static final String INTENT_ACTION_LOAD =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.action.LOAD";
    public static final String INTENT_ACTION_EXPAND =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.action.EXPAND";
    public static final String INTENT_ACTION_SAVE =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.action.SAVE";

    // Broadcasts
    public static final String INTENT_BROADCAST_ERROR =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.ERROR";
    public static final String INTENT_BROADCAST_PLAYLIST_LOADED =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_BROADCAST_PLAYLIST_SAVED =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras
    public static final String EXTRA_KEY_FILENAME =
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_KEY_STATUS =
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    public static final String EXTRA_KEY_FILES_RES_ID =
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_KEY_TITLES_RES_ID =
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID =
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID =
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_KEY_PLAYLIST_ID =
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING =
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_KEY_MAX_AGE_MILLISECS =
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * 1000*60*60*24 = 86,400,000 ms, one day. It is widened to long when used as the getLongExtra
     * default.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
    /**
     * Name of the private preferences file that setStatus writes and readStatus reads, so status
     * is visible across components and service instances.
     */
    public static final String STATUS_HANDLER_PREFS_NAME =
    	"com.torlavo.kpopringtones.notificationskpopmobile.Audio230296.PlaylistManager";
    public static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * getCurrentPlaylist, and it outlives a stopped service while the process lives.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Held in a field, not a local, so onStartCommand and onDestroy can cancel whatever loader is
     * running. savePlaylist reuses it for saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Returns null on cancel, failure, staleness or a missing file, and records why in status. The
     * caller reads status to build its NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist (String file, long maxAgeMillis) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return playlist;
        try {
            // Despite its name, this holds the current time. It is taken before open so the age
            // covers the loader's timestamp up to the start of loading.
            long lastModified = System.currentTimeMillis();
            playlistLoader.open(this, file);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                if (playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            long loaderAgeMillis = lastModified-playlistLoader.timestamp;
            // A maxAgeMillis of 0 or less disables the age check. Example: with the one-day
            // default and a timestamp 90,000,000 ms old, the age exceeds 86,400,000 and the result
            // is STALE. A timestamp in the future gives a negative age and is also treated as
            // stale.
            if (maxAgeMillis > 0
                && (loaderAgeMillis < 0 || loaderAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Reading is reached only after open succeeded and the age check passed.
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static, so any context can read the status the service last committed. It yields UNKNOWN if
     * nothing was stored yet. valueOf throws if the stored text is not a PlaylistStatus constant
     * name.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            STATUS_HANDLER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY))
                status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREF_KEY, status.name()));
        return status;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * An empty or null playlist or filename sets ERROR_SAVING and broadcasts an error without
     * touching the loader. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist (Playlist playlist, String file) {
        if (playlist == null || file == null || "".equals(file)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared field so onDestroy can see it. onDestroy leaves the loader alone
        // while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null)
        try {
            playlistLoader.save(this, file);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, file);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(file, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call from another component right after this
     * sees the new value.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            STATUS_HANDLER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the broadcast so receivers can tell which failure happened.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError (String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This literal has the same value as EXTRA_KEY_STATUS.
        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding (ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

	public Audio230296_PlaylistManager () {
		super("Audio230296_PlaylistManager");
	}

    @Override
    public void onCreate () {
        super.onCreate();
    }

    /**
     * Runs on the main thread. It flags the loader as CANCELLED and cancels the expander only
     * while they are pending or running.
     */
    @Override
    public void onDestroy () {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Runs on the IntentService worker thread, so intents are handled one after another and never
	 * concurrently.
	 */
	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // LOADING is stored before any checks, so isLoading reports true for the whole
                // action.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_KEY_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }
                Playlist playlist = loadPlaylist(file, maxAgeMillisecs);
                // The loader or expander may have been cancelled from the main thread while
                // loadPlaylist ran. Any such cancel overrides the load result.
                if (cancelled ||
                    playlistLoader != null && playlistLoader.isCancelled() ||
                    playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                    return;
                }
                if (playlist != null) {
                	if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_KEY_FILENAME, file);
                        sendBroadcast(broadcastIntent);
                	}
                } else {
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// The status extra carries STALE, NOT_FOUND or ERROR_LOADING from
                	// loadPlaylist, so a receiver can choose how to react.
                	broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_KEY_FILENAME, file);
                	sendBroadcast(broadcastIntent);
                }
                
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus four string-array
                // resources. The resource ids default to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                String file = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // A null filename still enables saving because it is not "". In that case
                // savePlaylist rejects it with ERROR_SAVING after the EXPANDED broadcast.
                boolean saveAfterExpanding = !"".equals(file) &&
                    intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions = resources.getStringArray(descriptionsResId),
                                trackTypes = resources.getStringArray(trackTypesResId);
                            // The folder is copied from the source before expand, so the built
                            // playlist keeps the source's folder.
                            playlistExpander.folder = sourcePlaylist.folder;
                            playlist = playlistExpander
                                .expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // This check comes after the expand call because a cancel from the main thread can
                // arrive while expand is running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                	if (playlist != null) {
	                    Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The expanded playlist replaces the current one, so a later SAVE intent
	                    // writes the expanded version.
	                    currentPlaylist = playlist;
	                    broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
	                    sendBroadcast(broadcastIntent);
                	}
                }
                // Saving runs only after the EXPANDED broadcast, so receivers first get EXPANDED
                // and then SAVED or ERROR.
                if (saveAfterExpanding)
                    savePlaylist(playlist, file);
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again after validating its arguments.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_KEY_FILENAME));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
		}
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL acts at once instead of
     * waiting behind the running action.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null
                && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still passed on to the queue, and it reaches onHandleIntent as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
