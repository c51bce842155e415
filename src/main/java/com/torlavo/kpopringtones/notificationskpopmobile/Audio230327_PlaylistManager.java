/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND builds a new playlist from four string-array resources
 * and can then save it. SAVE writes the current playlist to a file. Each outcome is broadcast and
 * also stored as a status string in private shared preferences, so the static helpers can report
 * progress from any Context without a service instance. The playlist lives in a static field
 * shared across instances, and a CANCEL intent is caught in onStartCommand before it is queued, so
 * it can flag the running loader or expander at once.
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

public class Audio230327_PlaylistManager extends IntentService {
    /**
     * Mirror of the last value written by setStatus. The worker thread writes it and onDestroy
     * reads it on the main thread, so volatile keeps the read current.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced on every load and save; onStartCommand and onDestroy reach it from the main thread
     * to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Created fresh for each EXPAND with a current playlist; the main thread may call cancel on it
     * while expand is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set only by a CANCEL intent and never cleared in this class. Once set, every later LOAD on
     * this instance reports CANCELLED_LOADING, and every EXPAND with a current playlist reports
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives any single service instance and is shared through the accessors. LOAD
     * and a successful EXPAND overwrite it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * The name given to super becomes the name of the worker thread.
     */
    public Audio230327_PlaylistManager() {
        super("Audio230327_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Relies on the persisted status, so the answer reflects the last setStatus call by any
     * instance, even one already destroyed.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getSavedStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);                
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getSavedStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING);        
    }

    /**
     * Returns UNKNOWN when the preference file has no STATUS key. A stored string that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

        // Must match the preference file name used in setStatus, or this method would only ever
        // see UNKNOWN.
        String prefsKey = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager";
        SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsKey, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String statusKey = "STATUS";
            if (prefs.contains(statusKey)) {
                String rawStatus = prefs.getString(statusKey,
                        PlaylistStatus.UNKNOWN.name());
                savedStatus = PlaylistStatus.valueOf(rawStatus);
            }
        }
        
        return savedStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getSavedStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // If we're currently saving, let it finish before canceling
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // Writes the state field directly, the same way onStartCommand cancels the loader.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Returns a playlist only when the file opens and its timestamp is recent enough. Otherwise it
     * returns null with the reason left in status (STALE, NOT_FOUND or ERROR_LOADING). When the
     * loader was cancelled, status is left at LOADING so onHandleIntent can report it. Example:
     * with maxAgeMilliSecs 86,400,000 and a timestamp 90,000,000 ms old, the status becomes STALE
     * and read is never called.
     */
    private Playlist loadPlaylist(String playlistFName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
        
            try {
    
                // The time is taken before open, so the age is measured up to the moment loading
                // began.
                long curTimeMilliSecs = System.currentTimeMillis();
    
                playlistLoader.open(this, playlistFName);
    
                // Opening may already have been cancelled through onStartCommand; return null and
                // let the caller report the cancellation. A failed open sets ERROR_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
    
                long lastModifiedMilliSecs = playlistLoader.timestamp;
                long ageMilliSecs = curTimeMilliSecs - lastModifiedMilliSecs;
    
                // A maxAgeMilliSecs of zero or less turns off the age check. A negative age,
                // meaning a timestamp in the future, is treated as stale too.
                if (maxAgeMilliSecs > 0 && ((ageMilliSecs < 0) || 
                        (ageMilliSecs > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is set only after read returns, so an IOException thrown by read ends
                    // in ERROR_LOADING instead.
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);                
                }            
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. On success it broadcasts PLAYLIST_SAVED with the filename and returns early,
     * which skips the error path at the bottom.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Reassigning playlistLoader means a CANCEL now targets the saving loader. onDestroy
            // leaves that loader alone while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent playlistSavedIntent = new Intent();
                    String action = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_SAVED";
                    playlistSavedIntent.setAction(action);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                    playlistSavedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(playlistSavedIntent);
                    
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        
        // Reached both for invalid arguments and for an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the shared preference in one call. commit writes synchronously, so by
     * the time this returns the new value is stored for getSavedStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        // Store the status in shared preferences so that it can be retrieved by independent
        // instances of the helper class.
        String prefsKey = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                String statusKey = "STATUS";
                prefsEditor.putString(statusKey, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status, so setStatus must run first for the
     * broadcast to carry the failure kind. The filename and playlistId extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        String action = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.ERROR";
        errorIntent.setAction(action);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);        
        errorIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            errorIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(errorIntent);
    }
    
    /**
     * Dispatches on the intent action. A null intent, or an action other than LOAD, EXPAND or SAVE
     * (CANCEL included), does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Set before any work, so isLoadingOrExpanding returns true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFName = intent
                        .getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, that is 24 hours. A caller may pass
                // zero or less to accept a file of any age.
                long defaultMaxAge = 86400000L;
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        defaultMaxAge);
                if (playlistFName != null && !"".equals(playlistFName)) {
                    Playlist playlist = loadPlaylist(playlistFName, maxAgeMilliSecs);

                    // Cancellation is checked before the result, so a playlist read before the
                    // CANCEL arrived is dropped rather than broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            String actionPlaylistLoaded = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_LOADED";
                            playlistLoadedIntent.setAction(actionPlaylistLoaded);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                            // The static playlist is set before sending, so any receiver of
                            // PLAYLIST_LOADED can fetch it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                                    playlistFName);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // A null result without cancellation gets its reason from the status
                        // loadPlaylist left behind. That reason can be STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH when read returned null.
                        Intent playlistAbsentIntent = new Intent();
                        String actionPlaylistAbsent = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
                        playlistAbsentIntent.setAction(actionPlaylistAbsent);
                        playlistAbsentIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                        playlistAbsentIntent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
                                status.name());
                        playlistAbsentIntent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                                playlistFName);
                        sendBroadcast(playlistAbsentIntent);
                    }
                } else {
                    // A missing or empty FILENAME extra skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFName, null);
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                if (currentPlaylist != null) {
                    // Resource ids that are missing default to 0, which getStringArray cannot
                    // resolve, so it throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFName = intent.getStringExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag. A null filename passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveExpandedPlaylist = (!"".equals(saveFName) 
                            && intent.getBooleanExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));

                    // Before starting into any possibly long-running tasks, check to see if
                    // we were canceled meanwhile; if so, don't bother carrying on with
                    // this task
                    String curPlaylId = currentPlaylist == null ? null : 
                        currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylId);
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name. expand
                            // takes the four arrays, and build produces the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, 
                                    currentPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(
                                        descriptionResId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypeResId);
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                        
                    // status can equal CANCELLED_EXPANDING here only when the early cancelled
                    // branch ran, because EXPANDING was set at the start of this action on the
                    // same thread.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel was already reported before expansion started.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            String actionPlaylistExpanded = 
                                    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
                            playlistExpandedIntent.setAction(actionPlaylistExpanded);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);        
                            // The static playlist is swapped before the broadcast, so receivers of
                            // PLAYLIST_EXPANDED can read the new playlist through
                            // getCurrentPlaylist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        
                        // The save runs after the expanded broadcast. The stored status therefore
                        // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, saveFName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, curPlaylId);
                    }
                } else {
                    // There is no current playlist, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.action.SAVE"
                    .equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String saveFName = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // Saves whatever is in the static field; a null playlist results in ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFName);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled here right away instead of being queued
        // behind the intent currently being handled.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // The flag is set before the loader and expander are touched. That way
                // onHandleIntent still sees the cancellation even if it creates a new loader after
                // this point.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super queues every intent, CANCEL included. CANCEL later reaches onHandleIntent, where
        // it matches no action.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
