/*
 * Loads, expands and saves a shared Playlist on the IntentService worker thread, and reports each
 * outcome by broadcast. onHandleIntent dispatches LOAD to loadPlaylist, builds an expanded copy of
 * the current playlist from four string-array resources for EXPAND (saving it when asked), and
 * sends SAVE to savePlaylist. The static currentPlaylist carries playlists between these actions
 * and to callers. Each status change goes through setStatus, which also persists it so the static
 * status helpers work from any context. CANCEL acts in onStartCommand: it flags the instance,
 * cancels the live loader or expander and stops the service.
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

public class Audio230321_PlaylistManager extends IntentService {
    // Prefix of the actions and broadcasts of this service, also the name of its preferences file
    static final String PKG_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager";

    // These intent actions allow this service to be controlled via an Intent with these actions
    private static final String ACTION_LOAD = PKG_NAME + ".action.LOAD";
    private static final String ACTION_SAVE = PKG_NAME + ".action.SAVE";
    /**
     * Of these actions, only CANCEL is acted on outside onHandleIntent.
     */
    private static final String ACTION_CANCEL = PKG_NAME + ".action.CANCEL";
    private static final String ACTION_EXPAND = PKG_NAME + ".action.EXPAND";

    // These extras are put in the intent to communicate parameters to the service
    private static final String EXTRA_PREFIX = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    /**
     * Holds status.name() in NOT_LOADED and ERROR broadcasts, so receivers can tell, for example,
     * STALE from NOT_FOUND.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    // Additional extras used when expanding a playlist
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    // Broadcast actions sent when loading, saving and expanding
    private static final String BROADCAST_PLAYLIST_LOADED = PKG_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PKG_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PKG_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = PKG_NAME + ".broadcast.ERROR";

    // Preference key under which the current status is stored
    private static final String PREF_STATUS = "STATUS";

    // Default maximum age of a saved playlist (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Replaced by a successful LOAD or EXPAND and by setPlaylist, and read as the source for
     * EXPAND and SAVE, so it outlives any single service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts and onDestroy read this
     * copy, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it affects every later
     * LOAD and EXPAND this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Latest loader and expander created by the worker, kept in fields so cancellation from
     * onStartCommand or onDestroy can reach work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio230321_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio230321_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it answers correctly even when no service instance exists;
     * with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The next EXPAND or SAVE works on the playlist set here.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * earlier LOAD or EXPAND work is still running; the intent is still handed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // The loader is cancelled by setting its state field directly, whereas the
                // expander is cancelled through cancel().
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Handle a CANCEL request (by a caller) by stopping the service
                stopSelf();
            }
        }

        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so stopping the service does not mark a save as
        // cancelled; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null)
                if (loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } else if (loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
        }

        if (expander != null)
            if (expander.isRunning()) {
                expander.cancel();
            } else if (expander.isPending()) {
                expander.cancel();
            }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one queued intent at a time, in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisting LOADING first lets isLoadingOrExpanding report the load while it
                // runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a playlist read in the meantime is discarded; an
                // expander left cancelled by an earlier EXPAND on this instance also turns this
                // load into CANCELLED_LOADING.
                if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver calling getPlaylist sees the new playlist; the status stays
                            // FRESH as loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist(): STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local so a setPlaylist call during expansion does not change the
                // source used here.
                Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist != null) {
                    String playlistId = srcPlaylist.id;
                    Playlist playlist = null;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This check only sees a CANCEL that arrived before expansion began; one
                    // arriving later is seen through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // Assigned to the field before expand() runs, so a CANCEL in
                            // onStartCommand can reach it.
                            expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);

                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The id and name go through the constructor; description and
                                // author are copied from the source playlist.
                                expander.description = srcPlaylist.description;
                                expander.author = srcPlaylist.author;

                                playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a successfully built playlist, which is then dropped
                    // and does not replace currentPlaylist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist the error broadcast has neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist itself reports a null currentPlaylist or a bad filename as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NOTE: the CANCEL command is handled in onStartCommand() (there is nothing to do here)
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh; in every other case it returns null and leaves
     * the reason in status.
     */
    private Playlist loadPlaylist(String filename, long MAX_AGE_MILLISECS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open() so that the time spent opening does not count
                // toward the age.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                // A cancel returns without changing the status, which stays LOADING; a failure
                // sets ERROR_LOADING.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return null;

                long age = now - loader.timestamp;

                // A limit of zero or less turns off the age check, and a timestamp in the future
                // counts as stale; for example, with the default 86400000 and a timestamp 90000000
                // ms before now, the age 90000000 exceeds the limit, so STALE is set and read() is
                // never called.
                if ((MAX_AGE_MILLISECS > 0) && ((age < 0) || (age > MAX_AGE_MILLISECS))) {    // Is playlist too old?
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;    // playlist out of date, so force it to re-load
                } else {    // Playlist all loaded and ready
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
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
     * Returns right after the SAVED broadcast; a null playlist, a null or empty filename or an
     * IOException all end with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            try {
                setStatus(PlaylistStatus.SAVING);

                // Replaces the loader field with one that wraps the playlist; onDestroy skips it
                // while the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                    return;

                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preference is written, so broadcasts built afterwards carry the
     * new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so getStatus in another component sees the new
                // value once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so each caller calls setStatus first; filename and playlist id are
     * added only when not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(broadcastIntent);
    }
}
