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
 * Loads a Playlist from disk, expands a playlist from full track lists accessed as resources, and saves it.
 * 
 * <p>This is an {@link IntentService} that may be started with an Intent that has the action
 * {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE} or {@link #ACTION_CANCEL}.
 */
public class Audio230313_PlaylistManager extends IntentService {
    /** An Intent with this action starts a task to read a Playlist from disk. Use with the following extras:
     * <dl>
     * <dt>{@link #EXTRA_FILENAME}</dt>
     * <dd>The name of the file to load the Playlist from.</dd>
     * <dt>{@link #EXTRA_MAX_AGE}</dt>
     * <dd>The number of milliseconds old the file may be before the Playlist will not be loaded.</dd>
     * </dl> */
    static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.action.LOAD";
    
    /** An Intent with this action starts a task to expand the loaded Playlist. Use with the following extras:
     * <dl>
     * <dt>{@link #EXTRA_FILES_RES_ID}</dt>
     * <dd>The resource Id of the string-array for the 'files' resource.</dd>
     * <dt>{@link #EXTRA_TITLES_RES_ID}</dt>
     * <dd>The resource Id of the string-array for the 'titles' resource.</dd>
     * <dt>{@link #EXTRA_DESCRIPTIONS_RES_ID}</dt>
     * <dd>The resource Id of the string-array for the 'descriptions' resource.</dd>
     * <dt>{@link #EXTRA_TRACK_TYPES_RES_ID}</dt>
     * <dd>The resource Id of the string-array for the 'track types' resource.</dd>
     * <dt>{@link #EXTRA_FILENAME}</dt>
     * <dd>The name of the file to save the expanded Playlist to if {@link #EXTRA_SAVE_AFTER_EXPANDING}
     * is true.</dd>
     * <dt>{@link #EXTRA_SAVE_AFTER_EXPANDING}</dt>
     * <dd>(boolean) Should it be saved to disk after expanding? If true, the expanded Playlist will be saved using
     * the filename specified by {@link #EXTRA_FILENAME}.</dd>
     * </dl> */
    static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.action.EXPAND";
    
    /** An Intent with this action starts a task to save the loaded Playlist. Use with the following extra:
     * <dl>
     * <dt>{@link #EXTRA_FILENAME}</dt>
     * <dd>The name of the file to save the Playlist to.</dd>
     * </dl> */
    static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.action.SAVE";
    
    /** An Intent with this action cancels any task in progress and stops the service. */
    static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.action.CANCEL";
    
    /** Broadcast when a Playlist was loaded; it is then available from {@link #getLoadedPlaylist()}.
     * Carries {@link #EXTRA_FILENAME}. */
    static final String ACTION_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /** Broadcast when a Playlist was expanded; it is then available from {@link #getLoadedPlaylist()}.
     * Carries {@link #EXTRA_PLAYLIST_ID}. */
    static final String ACTION_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /** Broadcast when a Playlist was saved. Carries {@link #EXTRA_FILENAME}. */
    static final String ACTION_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /** Broadcast when a Playlist could not be loaded, such as when it was stale, not found or failed to load.
     * Carries {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME}. */
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /** Broadcast when an error or cancellation is reported.
     * Use {@link Intent#getStringExtra getStringExtra} with the following extra to obtain the status at that time:
     * <dl>
     * <dt>{@link #EXTRA_STATUS}</dt>
     * <dd>The status of the service as found in {@link PlaylistStatus}.</dd>
     * </dl>
     * Depending on what error occurred, one or both of the following extras may also be present:
     * <dl>
     * <dt>{@link #EXTRA_FILENAME}</dt>
     * <dd>The name of the file involved.</dd>
     * <dt>{@link #EXTRA_PLAYLIST_ID}</dt>
     * <dd>The Playlist's identifying string.</dd>
     * </dl> */
    static final String ACTION_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.ERROR";

    /** (boolean) Should the expanded Playlist be saved to disk after it is expanded? Used with the
     * {@link #ACTION_EXPAND} action. */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Used with the {@link Intent#getIntExtra getIntExtra} method of an Intent with the {@link #ACTION_EXPAND} action
     * to get the resource Id of the string-array 'files' resource. */
    static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";

    /** Used with the {@link Intent#getIntExtra getIntExtra} method of an Intent with the {@link #ACTION_EXPAND} action
     * to get the resource Id of the string-array 'titles' resource. */
    static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";

    /** Used with the {@link Intent#getIntExtra getIntExtra} method of an Intent with the {@link #ACTION_EXPAND} action
     * to get the resource Id of the string-array 'descriptions' resource. */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Used with the {@link Intent#getIntExtra getIntExtra} method of an Intent with the {@link #ACTION_EXPAND} action
     * to get the resource Id of the string-array 'track types' resource. */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** The name of the file to load a Playlist from, or the file to save a Playlist to. Used with the
     * {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} or {@link #ACTION_SAVE} actions and in broadcasts. */
    static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";

    /** The maximum age a file may be before it is considered too old to use, specified in milliseconds. Used with the
     * {@link #ACTION_LOAD} action. */
    static final String EXTRA_MAX_AGE = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** A string containing the unique identifier from a Playlist instance. Used with the {@link #ACTION_PLAYLIST_EXPANDED}
     * and {@link #ACTION_ERROR} broadcast actions. */
    static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";

    /** A string representing the {@link PlaylistStatus} for the last status when an error is broadcasted. */
    static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

    /**
     * Process-wide and shared by every instance of this service, so a Playlist loaded or expanded
     * here outlives the service. The service stops as soon as its queue is empty.
     */
    private static Playlist loadedPlaylist;
    
    /** Used to obtain the loaded Playlist. */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    
    /** Used to manually set the loaded Playlist. */
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. A cancel request must be seen by the task that is
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    /**
     * This is the in-memory copy of the status that setStatus also persists. broadcastError and
     * the NOT_LOADED broadcast report this field, not the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Convenience method for other {@linkplain ContextWrapper}s (such as an Activity or Service) to get the current state of
     * the Playlist Manager, as stored in its {@link SharedPreferences}.
     * @param context The {@link ContextWrapper} requesting the information (such as an Activity or Service).
     * @return The current {@link PlaylistStatus}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet. A stored string that is not the name
        // of a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name and the "STATUS" key must match the ones used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Convenience method for other {@linkplain ContextWrapper}s (such as an Activity or Service) to get the current state of
     * the Playlist Manager.
     * @param context The {@link ContextWrapper} requesting the information (such as an Activity or Service).
     * @return <code>true</code> if and only if the Playlist Manager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Convenience method for other {@linkplain ContextWrapper}s (such as an Activity or Service) to get the current state of
     * the Playlist Manager.
     * @param context The {@link ContextWrapper} requesting the information (such as an Activity or Service).
     * @return <code>true</code> if and only if the Playlist Manager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Convenience method for other {@linkplain ContextWrapper}s (such as an Activity or Service) to get the current state of
     * the Playlist Manager.
     * @param context The {@link ContextWrapper} requesting the information (such as an Activity or Service).
     * @return <code>true</code> if and only if the Playlist Manager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The name is given to IntentService's worker thread.
     */
    public Audio230313_PlaylistManager() {
        super("Audio230313_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled here, so the file write is left to finish.
        // Loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        //--------------------------------------------------------------------------------------------------------------
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 24*60*60*1000 = 86,400,000 ms, which is one day. It fits
            // in an int before widening to long.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
            // A missing or empty filename reports ERROR_LOADING without creating a loader.
            if (filename == null || "".equals(filename)) { //no file to load
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Any cancellation wins, even if a Playlist was read. The result is then discarded and
            // loadedPlaylist is left unchanged. An expander that was cancelled earlier in this
            // service instance also counts.
            if (cancelled || ((loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))) { //cancelled?
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
                return;
            }
            else if (playlist != null) { //playlist loaded?
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // loadedPlaylist is set before sending, so receivers that call
                    // getLoadedPlaylist see the new Playlist. The status stays FRESH, as set by
                    // loadPlaylist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                return;
            }
            else { //playlist not loaded
                // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                return;
            }
        }
        
        //--------------------------------------------------------------------------------------------------------------
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the process-wide loadedPlaylist, which a prior LOAD or
            // setLoadedPlaylist must have set.
            Playlist playlist = loadedPlaylist;
            if (playlist != null) {
                // The id is captured here so that error broadcasts can still name the source
                // Playlist.
                final String playlistId = playlist.id;
                //Extract needed resources.
                int filesResId =          0 + intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =         0 + intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =   0 + intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =     0 + intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still yields true here when the extra is true. savePlaylist then
                // reports ERROR_SAVING.
                boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                //Expand the Playlist using the resources.
                Playlist expanded = null;
                // If cancellation was requested before this task began, no expander is created and
                // nothing is expanded.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field so that onStartCommand and onDestroy
                        // can cancel it while expand runs on this thread.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackExts = resources.getStringArray(trackTypesResId);
                            // The author is copied from the source Playlist. The id and name go
                            // through the constructor.
                            expander.author = playlist.author;
                            expanded = expander.expand(files, titles, descriptions, trackExts).build();
                        }
                    }
                }
                
                // Cancellation is checked before success, so a Playlist built by a cancelled
                // expander is dropped and loadedPlaylist keeps the unexpanded one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded Playlist replaces the loaded one before the broadcast, so
                        // receivers read the expanded version.
                        loadedPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast. The stored status therefore
                    // moves on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else { //playlist unable to be expanded
                // Nothing is loaded, so the error carries neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }
        
        //--------------------------------------------------------------------------------------------------------------
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever is in loadedPlaylist. A null Playlist or filename ends in
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        }
        
        //--------------------------------------------------------------------------------------------------------------
        else if (ACTION_CANCEL.equals(action)) {
            //This is handled in onStartCommand()
        }
    }
    
    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
     * instead of waiting behind the running task. The CANCEL intent is still queued by super and
     * does nothing in onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            //----------------------------------------------------------------------------------------------------------
            if (ACTION_CANCEL.equals(action)) {
                // The flag belongs to this instance only. A service started after stopSelf begins
                // with cancelled false.
                cancelled = true;
                // loadPlaylist checks isCancelled right after open returns.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf does not interrupt the running onHandleIntent. That task ends by itself
                // when it checks the flags, and queued intents are dropped.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first so that broadcastError, called right after, reports this status.
        this.status = status;
        SharedPreferences  prefs = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor  editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status once this returns. setStatus is only called on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing, or an
     * IOException occurs. Status is left at LOADING only for a cancel right after open.
     */
    private Playlist loadPlaylist(String file, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.open(this, file);
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before start,
                // elapsed is 90,000,000 and the file is STALE. A negative elapsed is also STALE,
                // and a maxAge of 0 or less skips the check.
                long elapsed = start - loader.timestamp;
                if (maxAge > 0 && (elapsed < 0 || elapsed > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                // FRESH is set only after read returns without throwing.
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field while status is SAVING. onDestroy relies on that
            // status to leave this write alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast so receivers that call readStatus see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename,null);
                }
            }
        }
    }
    
    /**
     * This reports the current status field, so callers set the error status first. The filename
     * and id extras are only added when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(broadcastIntent);
    }
    
}
