/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome by broadcast. onHandleIntent dispatches on the
 * action. Load reads a file through PlaylistLoader and rejects it if it is too old. Expand builds
 * a new playlist from four string-array resources through PlaylistExpander and can then save it.
 * Save writes the current playlist. The loaded or expanded playlist sits in a static field that
 * callers reach through getCurrentPlaylist, and every status change is also written to shared
 * preferences so the static helpers can read it from any context.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistExpander;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistLoader;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230324_PlaylistManager extends IntentService {

    /**
     * Compared with equals in onHandleIntent, so a null or unknown action does nothing.
     */
    public static final String ACTION_CANCEL     = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND     = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD       = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE       = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.action.SAVE";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT; the error and not-loaded ones carry the
     * current status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_ERROR            = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED  = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED= "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED   = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME                = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID             = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID            = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS                  = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS       = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Holds the last status under PREFERENCES_STATUS, so readStatus works without a service
     * instance.
     */
    private static final String PREFERENCES_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230324.PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    /**
     * 86400000 ms is 24 hours; used when a load intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_EXPIRY_MILLISECS = 86400000;

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Static so the playlist outlives each service instance; it is set only by the two success
     * broadcasts and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
     * worker thread is using them.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistLoader loader;

    /**
     * Nothing in this class sets it back to false, so later load and expand intents handled by the
     * same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio230324_PlaylistManager() {
        super("Audio230324_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; preferences keep the last stored value
        // until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
	    if (intent == null) {
            return;
        }
	    
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
            // from the start.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRY_MILLISECS);

            // A null filename means broadcastError adds no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked only after loadPlaylist returns, so a cancelled load still
            // runs to the end. Its result is dropped, and CANCELLED_LOADING replaces whatever
            // status loadPlaylist set. An expander left over from an earlier expand in this
            // instance also counts here.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Null covers not found, stale, failed, cancelled inside the loader, and I/O errors.
            // The status set by loadPlaylist tells receivers which case happened.
            if (playlist == null) {

                Intent intent4 = new Intent();
                intent4.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent4.addCategory(Intent.CATEGORY_DEFAULT);
                intent4.putExtra(EXTRA_STATUS, status.name());
                intent4.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent4);

                return;
            }
            
            // Status stays FRESH. The playlist itself goes through the static field, not the
            // intent.
            broadcastPlaylistLoaded(playlist, filename);
            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            final Resources r = getResources();
            // Expansion works from the static current playlist, so a successful load or a
            // setCurrentPlaylist call must come first.
            Playlist playlist = Audio230324_PlaylistManager.currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            final String playlistId = playlist.id;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // True only when the flag extra is set and the filename is not empty; a missing
            // filename is left for savePlaylist to reject.
            final boolean saveAfterExpanding = !"".equals(filename)
                                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (r != null) {
                // Stored in the field before expanding, so a cancel that arrives during expand can
                // reach it.
                expander = new PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = r.getStringArray(filesResId);
                    String[] titles = r.getStringArray(titlesResId);
                    String[] descriptions = r.getStringArray(descriptionsResId);
                    String[] trackTypes = r.getStringArray(trackTypesResId);

                    // copy the current playlist's settings into the expander
                    expander.source = playlist.source;

                    expandedPlaylist = expander
                        .expand(files, titles, descriptions, trackTypes)
                        .build();
                }
            }

            // Checked again because a cancel can arrive while expand is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // EXPANDED is set and broadcast before the optional save, so receivers get the
            // expanded playlist even if the save then fails. The save then moves the status to
            // SAVING, then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            broadcastPlaylistExpanded(expandedPlaylist);

            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename); // blocking call
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is in the static field at this moment, which may be null.
            savePlaylist(Audio230324_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        // A cancel intent is still queued after onStartCommand and reaches here with nothing left
        // to do.
        if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

	/**
	 * Blocks the worker thread, both for the save action and after an expand. It wraps the
	 * playlist in a new PlaylistLoader that replaces the field. On error it broadcasts the
	 * filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    
	    boolean error_saving = false;
	    
	    if (playlist == null || filename == null || "".equals(filename)) {
	        error_saving = true;
	    }
	    else {
	        // Set again because the expand path arrives here with status EXPANDED.
	        setStatus(PlaylistStatus.SAVING);
	        loader = new PlaylistLoader(playlist);
	        if (loader == null) {
	            return;
	        }
	        // Only an IOException counts as a failure here.
	        try {
	            loader.save(this, filename);
	        } catch (IOException e) {
	            e.printStackTrace();
	            error_saving = true;
	        }
	    }
	    
	    if (error_saving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
            return;
        }
	    
	    setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

    /**
     * Reads preferences, not the field, so it reports the last status written by any instance,
     * even one already stopped; it returns UNKNOWN if nothing was stored.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        SharedPreferences settings = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    
        PlaylistStatus oldStatus = PlaylistStatus.UNKNOWN;
        if (settings != null && settings.contains(PREFERENCES_STATUS)) {
            oldStatus = PlaylistStatus.valueOf(
                    settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    
        return oldStatus;
    }

    /**
     * commit writes synchronously, so preferences hold the new value before the broadcast that
     * usually follows, and receivers calling readStatus see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * For example, a stored LOADING makes this true while isSavingOrExpanding is false; EXPANDING
     * makes both true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus prevStatus = readStatus(cw);
        return prevStatus == PlaylistStatus.LOADING ||
               prevStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus prevStatus = readStatus(cw);
        return prevStatus == PlaylistStatus.SAVING ||
               prevStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Audio230324_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist for a later expand or save without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio230324_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        if (ACTION_CANCEL.equals(intent.getAction())) {
	            cancelled = true;
	            if (loader != null) {
	                loader.state = LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	                expander.cancel();
	            }
	            stopSelf();
	        }
	    }
	    // Queues the intent, including a cancel intent, for onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Adds extras only for non-null arguments; the status sent is the one the caller has just set.
	 */
	private void broadcastError(String filename, String playlistId) {
	    final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
	}

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver can call getCurrentPlaylist as soon as it gets
            // the broadcast.
            Audio230324_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio230324_PlaylistManager.currentPlaylist = playlist;
            // Only the id goes into the intent; the playlist is read back from the static field.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        if (filename != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Opens the file, stops if the loader is cancelled or failed, rejects the file if it is too
     * old, then reads it. Each exit sets the status that the load branch later reports.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
 
        try {
            // Taken before open, so the time spent opening does not add to the age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.isFailed()) {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                return null;
            }
            
            // With maxAge 86400000 and a timestamp 30 hours old, age is 108000000, which is over
            // the limit, so the result is STALE and null. A timestamp in the future gives a
            // negative age and is also stale. A maxAge of 0 or less turns the check off.
            long age   = now - loader.timestamp;
            long setAge = maxAge;
            if (setAge > 0 &&
                (age < 0 || age > setAge)) {
                setStatus(PlaylistStatus.STALE);
                return null; 
            }
            
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless the status is SAVING, so a save in
        // progress can finish. A running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && 
            loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
