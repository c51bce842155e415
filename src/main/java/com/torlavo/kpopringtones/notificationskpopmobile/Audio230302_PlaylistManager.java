/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast. A load opens a stored playlist through
 * Playlist.PlaylistLoader and marks it STALE when its timestamp is outside the allowed age;
 * otherwise it reads the playlist into the static currentPlaylist. An expand builds a new playlist
 * from four string-array resources on top of currentPlaylist and can chain a save, while a save
 * writes currentPlaylist to a file. Each status change goes into the volatile status field and is
 * committed to SharedPreferences, where the static getStatus helpers read it. A cancel intent,
 * handled on the main thread, flags the current loader and expander so the worker reports the job
 * as cancelled.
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

public class Audio230302_PlaylistManager extends IntentService {

    /**
     * Actions of the broadcasts this service sends. Each carries CATEGORY_DEFAULT, and ERROR and
     * PLAYLIST_NOT_LOADED also carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Requests handled in onHandleIntent. CANCEL is private and takes effect in onStartCommand
     * instead.
     */
    public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager.action.CANCEL";

    /**
     * FILENAME is read from load, expand and save requests and echoed in broadcasts. STATUS and
     * PLAYLIST_ID are only written into broadcasts, and the four *_RES_ID extras name string-array
     * resources for ACTION_EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is persisted under KEY_STATUS in this private preferences file, so it can be read
     * without a service instance.
     */
    private static final String PREFS = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230302.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * These are replaced by each job. They are volatile because onStartCommand and onDestroy touch
     * them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by ACTION_CANCEL. The load branch checks it after loading, and the expand branch checks
     * it before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the last loaded or expanded playlist stays reachable through getCurrentPlaylist
     * apart from any service instance. Expand and save both start from it.
     */
    private static Playlist currentPlaylist;

    public Audio230302_PlaylistManager() {
        super("Audio230302_PlaylistManager");
    }

    /**
     * Reads the persisted value rather than the instance field, and returns UNKNOWN when no status
     * was ever stored. valueOf throws IllegalArgumentException if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper app) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * Updates the field first and then commits synchronously, so the stored status is already
     * written when the broadcast that follows goes out.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;

        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, s.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may chain into a
     * save.
     */
    static boolean isLoading(ContextWrapper app) {
        PlaylistStatus s = getStatus(app);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper app) {
        PlaylistStatus s = getStatus(app);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper app) {
        PlaylistStatus s = getStatus(app);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running loader is marked cancelled unless a save is under way, so an unfinished
     * save is not flagged. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here so it reaches a job that is already running.
        if (intent != null) {
            final String action = intent.getAction();
            // The flags set here reach a job that is already running. The intent is still passed
            // to super and queued, but onHandleIntent matches no branch for it and ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms. A value of zero or less turns off the
                // staleness check in loadPlaylist.
                long maxAgePref = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgePref);

                    // Cancellation is checked after loading, so a cancel that arrives mid-load
                    // overrides the result even when a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result leaves the status set by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader failed, the status is ERROR_LOADING, or
                        // CANCELLED_LOADING if it was cancelled.
                        if (p != null) {
                            if (p != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success, so a failed or
                                // stale load keeps the previous playlist.
                                currentPlaylist = p;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from currentPlaylist, so a load or an earlier expand must have
                // set it. With none, the job fails with ERROR_EXPANDING and neither a filename nor
                // an id.
                Playlist p = currentPlaylist;
                if (p != null) {
                    // The source id is kept so the error broadcasts below can still name the
                    // playlist.
                    final String origPlaylistID = p.id;

                    // Each resource-id extra defaults to 0 when it is absent, and getStringArray
                    // below throws Resources.NotFoundException for an id of 0.
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty.
                    // savePlaylist also turns a null filename into ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expanded = null;
                    // A cancel received before this job started stops it here, before anything is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        if (p != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the source id and name, and author and
                                // description are copied onto it before expansion.
                                expander = new Playlist.PlaylistExpander(p.id, p.name);
                                if (expander != null) {
                                    final String[] urls = res.getStringArray(files);
                                    final String[] titlesArray = res.getStringArray(titles);
                                    final String[] descriptionsArray = res.getStringArray(descs);
                                    final String[] trackTypes = res.getStringArray(types);

                                    expander.author = p.author;
                                    expander.description = p.description;

                                    // If build returns null, the job is reported below as
                                    // ERROR_EXPANDING.
                                    expanded = expander.expand(urls, titlesArray, descriptionsArray, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expansion, from onStartCommand or onDestroy, takes priority
                    // over any result, and currentPlaylist then stays the source playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistID);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces currentPlaylist before the
                                // broadcast and before the optional save, which writes this same
                                // object.
                                currentPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                sendBroadcast(broadcast);
                            }
                            if (saveAfter) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, origPlaylistID);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The save uses whatever currentPlaylist holds. A null playlist or an empty
                // filename ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist p = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);
            }
        }
    }

    /**
     * Opens the file first and reads the body only if the timestamp is recent enough. Example:
     * with maxAgePref 86400000 and a timestamp 90000000 ms before now, age exceeds the limit, so
     * the status is STALE and null is returned. A future timestamp gives a negative age and is
     * also STALE. The status ends as FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgePref) {
        Playlist p = null;

        // The loader is stored in the field before open, so a cancel can reach it while open or
        // read runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so the time spent opening does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    final long age = now - loader.timestamp;

                    if (maxAgePref > 0 && (age < 0 || age > maxAgePref)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Writes p through a new PlaylistLoader that replaces the loader field. Because the status is
     * SAVING while it runs, onDestroy leaves this loader uncancelled. Success gives SAVED and a
     * PLAYLIST_SAVED broadcast; bad input or an IOException gives ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(p);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Used for each failure and cancellation. The receiver reads the cause from EXTRA_STATUS,
     * which holds the status just set, and gets a filename or playlist id only when one is known.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcast);
    }
}
