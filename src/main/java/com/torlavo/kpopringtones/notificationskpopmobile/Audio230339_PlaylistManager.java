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
 * IntentService that loads, expands and saves the shared current playlist one intent at a time on
 * its worker thread. Every status change is also written to shared preferences so other components
 * can read it through getStatus.
 */
public class Audio230339_PlaylistManager extends IntentService {
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile so a cancel from onStartCommand or onDestroy on the main thread reaches the loader
     * or expander the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in this class, so after a CANCEL every later LOAD or EXPAND handled by
     * this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the loaded playlist or null, leaving status FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, the latter also if the loader fails without throwing. If the loader is
     * cancelled, status is left as the caller set it. A maxAgeMs of zero or less disables the age check.
     */
    private Playlist loadFromFile(String filename, long maxAgeMs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try { // We have to catch the exception here so that we can set the status.
                // Taken before open, so time spent opening the file does not count toward its age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    // A timestamp in the future (negative age) is also treated as stale. With the
                    // one-day default, a file written 25 hours ago has age 90000000 > 86400000 and
                    // is rejected.
                    if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }

                    result = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * On success broadcasts PLAYLIST_SAVED with the filename, otherwise ERROR with status
     * ERROR_SAVING. A null playlist or a null or empty filename fails before anything is written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing so isSavingOrExpanding reports true and onDestroy leaves the loader
        // running until the save ends.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so the stored status is already current when the broadcast
     * that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences store = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        if (store != null) {
            SharedPreferences.Editor editor = store.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent containing the status=ERROR_* extra.
     * @param filename The file name of the failed operation. Note that it can be null.
     * @param playlistId The playlist id of the failed operation. Note that it can be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of failure from this extra, so status must be set before
        // calling this method.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    private static final String PREFS_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Public constants
    // =================================================================
    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; // Sent if PlaylistManager.LOAD found no usable playlist.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.ERROR";
    // Actions
    public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.action.CANCEL";
    // Extras
    public static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 * 60 * 60 * 1000 = 86400000 ms.
     */
    public static final long DEFAULT_MAX_AGE_MS = 86400000; // One day

    // Public methods
    // =================================================================

    public Audio230339_PlaylistManager() {
        super("Audio230339_PlaylistManager");
    }


    /**
     * Checks the shared preference to see what the current status is. It does not necessarily
     * indicate that a task is or isn't still in progress.
     * @param wrapper Any wrapper around Context so that we can access shared preferences (e.g.,
     *                Activity, Service, PlaylistManager, etc.).
     * @return The status of the PlaylistManager the last time it was running.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

        // Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if
        // the stored name no longer matches a PlaylistStatus constant, so renaming a constant
        // affects values already saved.
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    /**
     * Checks whether the current playlist is being expanded.
     * @param wrapper Any wrapper around Context so that we can access shared preferences (e.g.,
     *                Activity, Service, PlaylistManager, etc.).
     * @return True if the playlist is being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the playlist is being loaded or expanded.
     * @param wrapper Any wrapper around Context so that we can access shared preferences (e.g.,
     *                Activity, Service, PlaylistManager, etc.).
     * @return True if the playlist is being loaded/expanded, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks whether the playlist is being saved or expanded.
     * @param wrapper Any wrapper around Context so that we can access shared preferences (e.g.,
     *                Activity, Service, PlaylistManager, etc.).
     * @return True if the playlist is being saved/expanded, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Getter for the current playlist.
     * @return The playlist last loaded, expanded or set, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Setter for the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Lifecycle methods
    // =================================================================

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy () {
        if ((this.status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                // Cancel an unfinished load unless a save is in progress.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel action is handled here instead of being queued for onHandleIntent.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // This runs on the main thread as soon as the intent arrives, so it can interrupt the
            // task currently running in onHandleIntent instead of waiting behind it in the queue.
            this.cancelled = true;

            if (this.loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (this.expander != null)
                expander.cancel();

            stopSelf();
        }
        // The CANCEL intent is still queued through super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so even a rejected request passes through LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a file older than one day is refused; pass zero or less to
                // accept any age.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadFromFile(filename, maxAgeMs);

                    // Checked after loading because a cancel can arrive on the main thread while
                    // loadFromFile runs. The expander check also catches one left cancelled by an
                    // earlier EXPAND in this instance.
                    if (cancelled || (((loader != null) && loader.isCancelled())) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            // Notify any registered receiver that the playlist has been loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                       // Notify any registered receiver that the playlist was not loaded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadFromFile left, such as STALE or NOT_FOUND, so
                        // receivers can tell an old file from a missing one.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist oldPlaylist = currentPlaylist;
                // Expanding needs a playlist that was already loaded or set; without one the error
                // broadcast has neither filename nor id.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;

                // All four resource extras are required. With the default 0, getStringArray throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saving needs the flag and a filename other than "". A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename))
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is given the old id and name, and the old description,
                        // author and source are copied onto it below.
                        expander = new Playlist.PlaylistExpander(oldPlaylistId, oldPlaylist.name);

                        if (expander != null) {
                            String[] idsForId = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.source = oldPlaylist.source;
                            newPlaylist = expander.expand(idsForId, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel can arrive during expand(), so this is checked before newPlaylist is
                // used.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (newPlaylist != null) {
                        // Notify any registered receiver that the playlist has been expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers calling getCurrentPlaylist see
                        // the expanded playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs on this same worker thread, so its PLAYLIST_SAVED or ERROR
                    // broadcast always comes after PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

}
