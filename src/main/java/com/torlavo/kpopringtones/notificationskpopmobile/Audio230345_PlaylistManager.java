/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step stores a
 * PlaylistStatus in the status field and in private SharedPreferences, where the static query
 * helpers read it. Results go out as broadcasts, and a successful LOAD or EXPAND replaces the
 * static currentPlaylist, which EXPAND and SAVE read, so one must be loaded or set first. CANCEL
 * is acted on in onStartCommand.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio230345_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers; it is replaced by
     * setCurrentPlaylist and by a successful LOAD or EXPAND.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns the loader and expander while onStartCommand and
     * onDestroy, on the main thread, read them to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true by a CANCEL in onStartCommand and read by the worker after a load and before an
     * expansion.
     */
    private volatile boolean cancelled;

    public Audio230345_PlaylistManager() {
        super("Audio230345_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the value in SharedPreferences stays as
        // last written until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file opens and is fresh. A missing file sets NOT_FOUND, an
     * IOException or a failed open sets ERROR_LOADING and a stale file sets STALE. A cancelled
     * open leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The clock is read before opening, so age is measured from when loading began;
                // with the default limit of 86400000 ms a file stamped 3600000 ms earlier is read,
                // while one stamped later than now gives a negative age and is STALE.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()){
                    // check for stale playlist
                    long age = now - playlistLoader.timestamp;

                    // A limit of zero or less turns the age check off, so any file that opens
                    // without failing is read.
                    if (maxAgeMilliSeconds <= 0 || (age >= 0 &&
                            age <= maxAgeMilliSeconds)) {
                        // read runs before FRESH is set, so if it throws IOException the status
                        // ends as ERROR_LOADING rather than FRESH.
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus last committed to the same preference file, so it works from
     * any ContextWrapper of the app; with no stored key it returns UNKNOWN, and a stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; on
     * success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename, and an IOException
     * from save falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the write so that onDestroy, which skips cancelling the loader
        // while SAVING, lets the save finish.
        setStatus(PlaylistStatus.SAVING);
        // Replacing the shared loader field means a CANCEL during the write marks this saver
        // cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(
                        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                        filename);
                sendBroadcast(i);
                // Returning here keeps the success path from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preference file together; commit writes synchronously, so
     * readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = this.getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so each caller sets the failing status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
                "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null) {
            i.putExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            i.putExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(i);
    }

    /**
     * LOAD takes EXTRA_FILENAME and an optional EXTRA_MAX_AGE in milliseconds, which defaults to
     * one day and disables the age check at zero or less.
     */
    public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.action.SAVE";
    // EXTRA_FILENAME defined above

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPAND reads the resource ids of four string arrays (files, titles, descriptions, track
     * types), plus EXTRA_FILENAME when EXTRA_SAVE_AFTER_EXPANDING is true.
     */
    public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.action.EXPAND";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // EXTRA_FILENAME defined above


    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.action.CANCEL";

    static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * LOADED carries the filename, NOT_LOADED the status and filename, EXPANDED the playlist id,
     * SAVED the filename, and ERROR the status plus whichever of filename and id are known.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230345.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it through
     * setStatus.
     */
    private volatile PlaylistStatus status;


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left running while SAVING so a write in progress is not marked cancelled;
        // the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                final long maxAgeMilliSeconds =
                        intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);

                // Cancellation is checked only after the load returns, so a CANCEL that arrives
                // during loading discards any playlist read and reports CANCELLED_LOADING instead.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Intent i;
                if (playlist != null) {
                    if (playlist != null) {
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load; a failed load keeps
                        // the previous one.
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the playlist held at this moment; a null one ends in
                // ERROR_EXPANDING with no id.
                Playlist source = currentPlaylist;
                String playlistId = null;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = source.id;
                }

                // The ids default to 0, which is not a valid resource id, so getStringArray would
                // throw Resources.NotFoundException; callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int dscsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, while a null filename still lets this be
                // true, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;

                // A CANCEL received before this point skips expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander =
                                new Playlist.PlaylistExpander(source.id, source.name);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] dscs = res.getStringArray(dscsResId);
                            String[] types = res.getStringArray(typesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            expander.author = source.author;

                            playlist = expander.expand(files, titles, dscs, types).build();
                        }
                    }
                }

                // A cancel during expansion wins over a built playlist: it is discarded and
                // currentPlaylist keeps the source.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                Intent i;
                if (playlist != null) {
                    // EXPANDED is set and broadcast before the optional save, which then moves the
                    // status to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(i);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

                return;
            }


            if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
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


        return super.onStartCommand(intent, flags, startId);
    }
}
