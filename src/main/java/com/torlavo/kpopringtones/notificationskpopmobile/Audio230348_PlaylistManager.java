/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. Progress is kept in a status field mirrored to
 * private SharedPreferences, so other components can query it through the static readStatus
 * helpers without holding the service. A successful load or expand stores the playlist in a static
 * field. EXPAND uses that playlist as its template and SAVE writes it out, so one of those must
 * come first. CANCEL is handled in onStartCommand on the main thread, which reaches the loader and
 * expander while the worker is busy.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230348_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts append a suffix such as action.LOAD to this prefix, while extras use
     * the different EXTRA_BASE prefix, so senders and receivers must build both names exactly.
     */
    private static final String ACTION_BASE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230348.PlaylistManager.";
    private static final String EXTRA_BASE = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.";
    private static final String PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230348.PlaylistManager";
    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Shared across all instances and callers; written by a successful load or expand and by
     * setCurrentPlaylist, and read as the expand template and the save source.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the persisted status; broadcastError sends it, so each error path calls
     * setStatus before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
     * thread replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; checked after a load finishes and before an expand starts.
     */
    private volatile boolean cancelled;

    public Audio230348_PlaylistManager() {
        super("Audio230348_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored; stored values come from setStatus writing
     * name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if ((preferences != null)
                && (preferences.contains(PREF_PLAYLIST_STATUS))) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist inPlaylist) {
        currentPlaylist = inPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            /*
             * A loader that is saving the playlist is left running.
             */
            if ((loader != null)
                    && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, unlike the loader above.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ((ACTION_BASE + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_BASE
                    + "extra.FILENAME");
            // Defaults to one day, 24 × 60 × 60 × 1000 = 86,400,000 ms; loadPlaylist skips the age
            // check when this is zero or negative.
            final long maxAge = intent.getLongExtra(EXTRA_BASE
                    + "extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            final Playlist playlist;

            // A missing or empty name fails before any file access, and the error broadcast
            // carries the name only when it is non-null.
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            } else {
                playlist = loadPlaylist(fileName, maxAge);
            }

            // Cancellation wins over a completed load: the playlist is dropped and the current
            // playlist stays as it was.
            if (cancelled
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    final Intent notifyIntent = new Intent();
                    notifyIntent.setAction(ACTION_BASE
                            + "broadcast.PLAYLIST_LOADED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver can fetch it with
                    // getCurrentPlaylist; the status stays FRESH from loadPlaylist.
                    setCurrentPlaylist(playlist);
                    notifyIntent.putExtra(EXTRA_BASE
                            + "extra.FILENAME", fileName);
                    sendBroadcast(notifyIntent);
                }
            } else {
                final Intent notifyIntent = new Intent();
                notifyIntent.setAction(ACTION_BASE
                        + "broadcast.PLAYLIST_NOT_LOADED");
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING.
                notifyIntent.putExtra(EXTRA_BASE
                        + "extra.STATUS", status.name());
                notifyIntent.putExtra(EXTRA_BASE
                        + "extra.FILENAME", fileName);
                sendBroadcast(notifyIntent);
            }
        } else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Only the template's id and name carry over; the tracks come from the four
            // string-array resources named in the extras.
            final Playlist template = getCurrentPlaylist();
            final Playlist playlist;

            if (template != null) {
                final String playlistId = template.id;

                // Each id defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException, so all four extras must be supplied.
                final int filesId = intent.getIntExtra(EXTRA_BASE
                        + "extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra(EXTRA_BASE
                        + "extra.TITLES_RES_ID", 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_BASE
                        + "extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_BASE
                        + "extra.TRACK_TYPES_RES_ID", 0);

                final String fileName = intent.getStringExtra(EXTRA_BASE
                        + "extra.FILENAME");

                // A null file name passes this test, so saving is attempted and savePlaylist
                // reports ERROR_SAVING; an empty name skips saving.
                final boolean saveIt = (!"".equals(fileName))
                        && intent.getBooleanExtra(EXTRA_BASE
                        + "extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    playlist = null;
                    return;
                } else if (template != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so that a CANCEL arriving
                        // mid-expand can call cancel on it.
                        expander = new Playlist.PlaylistExpander(template.id, template.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources
                                    .getStringArray(descriptionsId);

                            final String[] trackTypes = resources
                                    .getStringArray(trackTypesId);

                            playlist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Checked before the result, so a playlist built after cancellation is discarded
                // and the current playlist is kept.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        final Intent notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_BASE
                                + "broadcast.PLAYLIST_EXPANDED");
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);
                        notifyIntent.putExtra(EXTRA_BASE
                                + "extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(notifyIntent);
                    }

                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVED or
                    // ERROR_SAVING, each with its own broadcast.
                    if (saveIt) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
                // one the error broadcast has neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if ((ACTION_BASE + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_BASE
                    + "extra.FILENAME");

            // With no current playlist or no file name, savePlaylist changes the status to
            // ERROR_SAVING and broadcasts an error.
            savePlaylist(getCurrentPlaylist(), fileName);
        } else if ((ACTION_BASE + "action.CANCEL").equals(action)) {
        /*
         * Nothing to do here, as onStartCommand will do it for us...
         */
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before super queues it, so CANCEL can
     * flag and stop work the worker thread is still doing; the CANCEL intent is still passed on
     * and reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && (ACTION_BASE + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously on the calling thread, so once setStatus returns, readStatus
     * elsewhere in the process sees the new value.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;

        SharedPreferences preferences = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_STATUS, inStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null when the load is cancelled or fails, or the file is stale or missing, recording
     * a status for each case except cancellation.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        final Playlist playlist;

        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader pl = loader;

        if (pl != null) {
            try {
                // Taken before open, so time spent opening the file does not add to the age.
                final long now = System.currentTimeMillis();

                loader.open(this, fileName);

                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                final long age = now - loader.timestamp;

                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give an age
                // of 90,000,000, which exceeds maxAge, so the file is STALE and not read; a
                // timestamp in the future gives a negative age and is also STALE.
                if ((maxAge > 0) && ((age < 0L) || (age > maxAge))) {
                    /* Playlist file is older than requested max age */
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }

                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Checks its input, then saves through a new loader wrapping the playlist; success broadcasts
     * PLAYLIST_SAVED, and an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) ||
                (fileName == null) ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from a load; while the status is SAVING, onDestroy leaves this
        // one running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent notifyIntent = new Intent();
            notifyIntent.setAction(ACTION_BASE
                    + "broadcast.PLAYLIST_SAVED");
            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notifyIntent.putExtra(EXTRA_BASE
                    + "extra.FILENAME", fileName);
            sendBroadcast(notifyIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sends the current status plus whichever of file name and playlist id is non-null, so
     * receivers must allow either to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent notifyIntent = new Intent();
        notifyIntent.setAction(ACTION_BASE
                + "broadcast.ERROR");
        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notifyIntent.putExtra(EXTRA_BASE
                + "extra.STATUS", status.name());
        if (fileName != null) {
            notifyIntent.putExtra(EXTRA_BASE
                    + "extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            notifyIntent.putExtra(EXTRA_BASE
                    + "extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(notifyIntent);
    }
}
