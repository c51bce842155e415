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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome as a broadcast. The status is also stored in shared preferences, so the static
 * checks below can read it without binding to the service.
 */
public class Audio230356_PlaylistManager extends IntentService {
    /** Current status of the PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Current PlaylistLoader. */
    private volatile Playlist.PlaylistLoader loader;

    /** Current PlaylistExpander. */
    private volatile Playlist.PlaylistExpander expander;

    /** True if the current operation is cancelled. */
    private volatile boolean cancelled = false;

    /** Loaded playlist. */
    private static Playlist loadedPlaylist = null;


    /**
     * The constructor.
     */
    public Audio230356_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio230356_PlaylistManager");
    }


    /**
     * Accessor method that returns the loaded playlist.
     * 
     * @return the loaded playlist, or null if no playlist
     *         is loaded
     */
    static Playlist getLoadedPlaylist() {
        // The field is static, so it is shared across instances and outlives the service stopping
        // between requests. In this class it is replaced only after a successful LOAD or EXPAND,
        // or through setLoadedPlaylist.
        return loadedPlaylist;
    }


    /**
     * Loads playlist.
     * 
     * @param filename the filename to use
     * @param maxAgeInMillisecs load failed if file is older than this number of milliseconds
     * @return the playlist loaded, or null if the playlist got cancelled or failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open() so that the time spent reading does not count toward the
                // file's age.
                long startTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: startTime 1,000,000 and timestamp 900,000 give an age of 100,000
                    // ms, which passes the one-day default of 86,400,000.
                    long ageInMillisecs = startTime - loader.timestamp;
                    // A maximum of zero or less accepts any age. A negative age (timestamp later
                    // than startTime) is always treated as STALE.
                    if ((maxAgeInMillisecs <= 0L) || (
                            ageInMillisecs >= 0L && ageInMillisecs <= maxAgeInMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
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
     * Returns the current PlaylistManager status.
     * 
     * @param contextWrapper a ContextWrapper object
     * @return the current status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus resultingStatus = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in setStatus, or readers will only ever see
        // UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager",
                Context.MODE_PRIVATE);
        // Check if status has been stored in preferences
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                resultingStatus = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return resultingStatus;
    }


    /**
     * Mutator method that sets the current loaded playlist.
     * 
     * @param playlist the new playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Saves the specified playlist.
     * 
     * @param playlist contains the playlist data to save
     * @param filename the filename to use
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Parameter error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers calling readStatus already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }


    /**
     * Sets the current PlaylistManager status.
     * 
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Store status in preferences
        SharedPreferences preferences = getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Creates an error status broadcast.
     * 
     * @param filename name of file
     * @param playlistId playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }


    /**
     * Returns whether a playlist is currently being expanded.
     * 
     * @param contextWrapper a ContextWrapper object
     * @return true if a playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Just check the PlaylistManager status record
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns whether a playlist is currently being loaded or is being expanded.
     * 
     * @param contextWrapper a ContextWrapper object
     * @return true if a playlist is currently being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Check the PlaylistManager status record
        return status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns whether a playlist is currently being saved or is being expanded.
     * 
     * @param contextWrapper a ContextWrapper object
     * @return true if a playlist is currently being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Check the PlaylistManager status record
        return status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && 
                loader != null && (loader.isPending() || loader.isRunning())) {
            // Cancel loader
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            // Cancel expander
            expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Processes the specified Intent. 
     * 
     * @param intent the Intent to process
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so even a rejected request
                // records it briefly.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // Defaults to 86,400,000 ms (24 hours). Zero or a negative value disables the age
                // check.
                long maxAgeInMillisecs = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Checked after loading finishes. A cancel therefore wins over a playlist that
                    // did load, and that playlist is dropped without being stored.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                                filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getLoadedPlaylist
                            // get the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check and is then rejected by savePlaylist with
                    // ERROR_SAVING. An empty filename skips the save entirely.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                // playlistId is still null here, so the ERROR broadcast carries neither a filename
                // nor an ID.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            // A missing extra leaves an ID of 0, which getStringArray rejects with
                            // Resources.NotFoundException.
                            String[] sources = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expandedPlaylist = expander.expand(sources, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation is tested before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Broadcast expanded
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers calling getLoadedPlaylist get
                        // the expanded playlist.
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so PLAYLIST_EXPANDED always arrives
                    // before any save result. The status then moves on to SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the static field holds. If nothing is loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Called when a Service is started.
     * 
     * @param intent the Intent for the Service
     * @param flags additional data
     * @param startId the ID of the start command
     * @return the result of the super's implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230356.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Cancel loader
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Cancel expander
                    expander.cancel();
                }
                // Ends the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // Still required: IntentService queues every intent, CANCEL included, to the worker thread
        // from here.
        return super.onStartCommand(intent, flags, startId);
    }

}
