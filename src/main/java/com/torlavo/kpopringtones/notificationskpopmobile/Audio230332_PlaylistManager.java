package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, so load, expand and save intents run one at a time on a worker thread in
 * arrival order, while onStartCommand runs on the main thread. This is why the loader, expander
 * and flags are volatile. Status is also kept in shared preferences so activities can read it
 * through getStatus without binding to the service.
 */
public class Audio230332_PlaylistManager extends IntentService {
    /**
     * The current playlist; null if none.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The playlist loader in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The playlist expander in use.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Flag indicating whether the intent service has been cancelled but has not yet been stopped.
     */
    private volatile boolean cancelled = false;
    /**
     * The current status of the intent service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Action for load playlist intent.
     */
    public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.action.LOAD";
    /**
     * Action for expand playlist intent.
     */
    public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.action.EXPAND";
    /**
     * Action for save playlist intent.
     */
    public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.action.SAVE";
    /**
     * Action for cancel playlist intent.
     */
    public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.action.CANCEL";
    /**
     * Broadcast intent action for playlist loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast intent action for playlist not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast intent action for playlist expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast intent action for playlist saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast intent action for playlist errors.
     */
    public static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager.broadcast.ERROR";
    /**
     * Intent extra for error status.
     */
    private static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    /**
     * Intent extra containing filename.
     */
    private static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    /**
     * Intent extra containing maximum age of saved playlist to load in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Intent extra containing resource ID of files array to be loaded into playlist after expanding.
     */
    private static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Intent extra containing resource ID of titles array to be loaded into playlist after expanding.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Intent extra containing resource ID of descriptions array to be loaded into playlist after expanding.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Intent extra containing resource ID of track types array to be loaded into playlist after expanding.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Intent extra containing a boolean if playlist should be saved after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Intent extra containing a playlist ID.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preference file name.
     */
    private static final String PREF_FILE_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230332.PlaylistManager";
    /**
     * Preference key for status.
     */
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Default maximum age of saved playlist to load in milliseconds.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000L;

    public Audio230332_PlaylistManager() {
        // The simple class name is used as the worker thread's name.
        super(Audio230332_PlaylistManager.class.getSimpleName());
    }

    /**
     * Get the current playlist.
     *
     * @return The current playlist or null if none.
     */
    static Playlist getCurrentPlaylist() {
        // Static and shared within the process; the service replaces it only after a successful
        // load or expand, and before the matching broadcast.
        return currentPlaylist;
    }

    /**
     * Load a playlist.
     *
     * @param filename        The filename.
     * @param maxAgeMillisecs The maximum age of the playlist to load in milliseconds.
     * @return The loaded playlist or null if the playlist couldn't be loaded or is too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when cancelled, failed, stale, not found or on an IO error. Status becomes
        // STALE, FRESH, NOT_FOUND or ERROR_LOADING (also on isFailed), but is left unchanged on
        // cancel.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so time spent reading does not count toward the playlist's
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // Cancel can come from onStartCommand or onDestroy setting the loader state; the
                // caller checks for it afterwards.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: saved at 1,000 and now 86,401,001 gives an age of 86,400,001 ms, one
                // over the default one-day limit of 86,400,000, so it is stale.
                long playlistAgeMillis = currentTimeMillis - loader.timestamp;
                // A limit of zero or less disables the check. A negative age means the stored
                // timestamp is in the future, and it is treated as stale too.
                if (maxAgeMillisecs > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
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
     * Get the status of the playlist manager.
     *
     * @param anyActivity Any activity.
     * @return The status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper anyActivity) {
        // UNKNOWN if nothing is stored yet. valueOf needs the stored name to match a
        // PlaylistStatus constant, so renaming a constant breaks reading values stored before.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences p = anyActivity.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (p != null) {
            if (p.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(p.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist The playlist to be set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist.
     *
     * @param playlist The playlist to be saved.
     * @param filename The filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // No playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set before writing so isSavingOrExpanding reports true and onDestroy leaves this loader
        // running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // Stored before the broadcast so receivers calling getStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Set the playlist manager status and store it in persistent shared preferences.
     *
     * @param status Playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcasts and onDestroy; the preference copy is what getStatus reads
        // from other components.
        this.status = status;
        SharedPreferences p = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the stored status is current before any
                // following broadcast is sent.
                ed.commit();
            }
        }
    }

    /**
     * Broadcast error.
     *
     * @param filename   The filename.
     * @param playlistId The playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this to tell the error kind apart, e.g. CANCELLED_LOADING or ERROR_SAVING.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Get whether or not the playlist manager is expanding.
     *
     * @param anyActivity Any activity.
     * @return Whether or not the playlist manager is expanding.
     */
    static boolean isExpanding(ContextWrapper anyActivity) {
        // Reads the stored status, so it reflects the last state set even after the service has
        // stopped.
        return (getStatus(anyActivity) == PlaylistStatus.EXPANDING);
    }

    /**
     * Get whether or not the playlist manager is loading or expanding.
     *
     * @param anyActivity Any activity.
     * @return Whether or not the playlist manager is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper anyActivity) {
        PlaylistStatus status = getStatus(anyActivity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Get whether or not the playlist manager is saving or expanding.
     *
     * @param anyActivity Any activity.
     * @return Whether or not the playlist manager is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper anyActivity) {
        PlaylistStatus status = getStatus(anyActivity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled on destroy, but one whose status is SAVING is left to
        // finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before reading so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the one-day default applies; pass zero or less to load
                // regardless of age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so a cancelled load never replaces currentPlaylist
                    // even if reading completed.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing was loaded, e.g. STALE or NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // Reached only for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds on currentPlaylist. Without one, it ends with ERROR_EXPANDING
                // and an error broadcast with no ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // The IDs default to 0, which is not a valid resource, so getStringArray would
                    // throw; all four extras must be supplied.
                    final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename. A null one still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesArrayResId);
                                final String[] titles = res.getStringArray(titlesArrayResId);
                                final String[] descriptions = res.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                                expander.description = playlist.description;
                                expander.source = playlist.source;
                                expander.category = playlist.category;
                                // The expander gets the playlist's ID, title and metadata plus the
                                // four arrays; expand blocks this worker thread.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expanding, so a cancel during expansion wins over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(broadcast);
                            }
                            // Runs after the EXPANDED broadcast on the same thread, so receivers
                            // see EXPANDED, then SAVING and SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a bad filename ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once instead of
     * waiting behind running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so it affects every later intent this instance handles.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which also cancels a running expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued like any other; onHandleIntent does nothing with it.
        int result = super.onStartCommand(intent, flags, startId);
        return result;
    }
}
