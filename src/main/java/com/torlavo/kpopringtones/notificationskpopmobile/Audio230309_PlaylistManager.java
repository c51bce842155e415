/*
 * Background service that handles load, expand and save requests one intent at a time and keeps
 * the working playlist in a static field that all three share. A load reads the named file through
 * a PlaylistLoader, rejects it when it is older than a maximum age, and publishes the result in
 * loadedPlaylist. An expand builds a new playlist from four string-array resources with a
 * PlaylistExpander and can save it afterwards, while a save writes loadedPlaylist to a file. Each
 * status change goes both to a volatile field and to shared preferences, which the static readers
 * poll, and outcomes are announced by broadcasts. Cancel intents are caught on the main thread in
 * onStartCommand, so they reach the loader and expander while a request is still being handled.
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
 * Service (runs on a separate worker thread) that loads, expands and saves
 * the playlist, and reports its progress through broadcasts and a status
 * stored in shared preferences.
 */
public class Audio230309_PlaylistManager extends IntentService {
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; a later expand or save request then works on the playlist an earlier load left here.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Last value passed to updateStatus; every broadcast that carries EXTRA_STATUS takes its name
     * from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Key under which updateStatus stores the status name and readStatus looks it up.
     */
    private static final String STATUS_SHARED_PREFS_TAG = "STATUS";
    
    private static final String ACTION_BASE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230309.PlaylistManager.action.";
    public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    
    public static final String EXTRA_BASE = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is 24 hours; used when a load intent omits
     * EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    
    public static final String BROADCAST_BASE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230309.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    
    
    public Audio230309_PlaylistManager() {
        // IntentService gives this name to its worker thread.
        super("Audio230309_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued for
     * onHandleIntent, so a cancel takes effect while an earlier request is still running on the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Unlike the stopSelf(startId) that IntentService issues after each request, this
                // stops the service whatever other requests are still queued.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and reaches onHandleIntent, which does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; other running work is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename extra when the name is null.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load playlist from given filename.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the null test, so a cancelled load reports CANCELLED_LOADING
                    // even if the loader still returned a playlist, and loadedPlaylist stays
                    // unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // EXTRA_STATUS here holds whatever loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    if (playlist == null) {
                        Intent new_intent = new Intent();
                        new_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        new_intent.putExtra(EXTRA_STATUS, status.name());
                        new_intent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(new_intent);
                    } else {
                        Intent new_intent = null;
                        if (playlist != null) {
                            new_intent = new Intent();
                            new_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so receivers can fetch it through
                            // getLoadedPlaylist(); this broadcast carries no status extra.
                            Audio230309_PlaylistManager.loadedPlaylist = playlist;
                            new_intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(new_intent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Intent new_intent;
                // Expansion works on the playlist left by an earlier load, expand or
                // setLoadedPlaylist call; without one it fails with ERROR_EXPANDING.
                Playlist currentPlaylist = Audio230309_PlaylistManager.loadedPlaylist;
                String originalPlaylistId;
                Playlist expandedPlaylist = null;
                if (currentPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    originalPlaylistId = null;
                    broadcastError(null, null);
                } else {
                    originalPlaylistId = currentPlaylist.id;
                    // Each id must name a string-array resource: a missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an id that names none.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a filename other than the empty string; a
                    // null filename passes this test and is then rejected inside savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel that arrived earlier in this service instance stops the request
                    // before any resource is read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expand() runs, so a cancel handled on
                                // the main thread can call cancel() on it during expansion.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, 
                                        currentPlaylist.name);
                                if (expander != null) {
                                    // Retrieve XML resources.
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expandedPlaylist = expander.expand(files, 
                                            titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation wins over a result: a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist, and loadedPlaylist
                    // is not replaced.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            updateStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                new_intent = new Intent();
                                new_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the shared playlist, so a later ACTION_SAVE writes the
                                // expanded version.
                                Audio230309_PlaylistManager.loadedPlaylist = expandedPlaylist;
                                new_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(new_intent);
                            }
                            // The save runs on the same worker thread right after the EXPANDED
                            // broadcast, so the status then moves on to SAVING and ends as SAVED
                            // or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded here and again inside savePlaylist; a null loadedPlaylist or
                // a null or empty filename ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio230309_PlaylistManager.loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand(). 
            }
        }
    }
    
    /**
     * Loads the given playlist file.
     * @return the playlist, or null if it is stale, missing or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before opening, and loader.timestamp is subtracted
                // from it below to get the file's age.
                long timestamp = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancel during open() returns null without a status change, leaving LOADING for
                // the cancel check in onHandleIntent to replace.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                timestamp = timestamp - loader.timestamp;
                // A max age of zero or less turns the check off. Otherwise a negative age or one
                // over the limit counts as stale: with the default limit, a timestamp 25 hours old
                // gives 90,000,000 ms, above 86,400,000, so the file is rejected without being
                // read.
                if (maxAgeMillisecs > 0L && (timestamp < 0L || timestamp > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    // FRESH is set even if read() returns null, in which case onHandleIntent still
                    // broadcasts PLAYLIST_NOT_LOADED.
                    Playlist playlist = loader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    /**
     * Saves the given playlist to a filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the error path at the end,
        // leaving the loader field untouched.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so while status is SAVING, onDestroy sees this loader and
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // If save() throws, status stays SAVING until the shared error path below records
                // ERROR_SAVING.
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                
                // Broadcast PLAYLIST_SAVED.
                Intent new_intent = new Intent();
                new_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                new_intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(new_intent);
                
                // Save successful, so exit from method here.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Save error.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Writes the status both to the field, which this instance's broadcasts use, and to a private
     * preferences file that the static readers can reach from any context; commit() writes the
     * file before returning.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230309.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREFS_TAG, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra always comes from the field, so each caller first calls updateStatus;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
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

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Lets callers supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. The stored name persists across service
     * instances, so it may come from an earlier run, and a name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230309.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_SHARED_PREFS_TAG)) {
            String statusName = prefs.getString(STATUS_SHARED_PREFS_TAG, 
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Also true while EXPANDING, the phase that comes before a save-after-expanding.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
}
