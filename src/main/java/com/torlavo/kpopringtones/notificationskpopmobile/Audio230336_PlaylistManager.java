/*
 * Runs playlist jobs in the background as an IntentService: it loads a playlist file, expands the
 * current playlist from string-array resources, saves it, or cancels work in progress. Each job
 * reports its outcome by broadcast and records a PlaylistStatus through updateStatus, which keeps
 * it in a field and in shared preferences so the static readers can query it from any context. The
 * static currentPlaylist is the shared result: a successful load or expand replaces it, expand
 * reads it as input, and save writes it out. Cancel requests are caught in onStartCommand on the
 * main thread, which sets flags and cancels the loader or expander that onHandleIntent checks on
 * its worker thread.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling the loading, expansion, and saving of a playlist file.
 */
public class Audio230336_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file; STATUS_PREF stores the PlaylistStatus enum name
     * written by updateStatus and parsed by readStatus.
     */
    private static final String PM_PREFERENCES = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL does its work in onStartCommand
     * instead.
     */
    private static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions for results, each sent with CATEGORY_DEFAULT; ACTION_ERROR carries the
     * current status name so receivers can tell which failure happened.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230336.PlaylistManager.broadcast.ERROR";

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
     * 24 hours (24 * 60 * 60 * 1000 = 86400000 ms), used as the maximum file age when a load
     * intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_TOTAL_AGE_MILLISECS = 86400000L;

    /**
     * Mirrors the persisted status for this instance; the error and not-loaded broadcasts read
     * their status extra from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives the service instance and other classes can read or replace
     * it through the accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the latest load or save, and playlistExpander the latest expander, so
     * the main thread can cancel them while the worker thread uses them; volatile makes those
     * writes visible across threads.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request, and nothing here clears it, so later load or expand jobs in
     * the same instance take their cancelled path.
     */
    private volatile boolean cancelled;

    public Audio230336_PlaylistManager() {
        super("Audio230336_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. Stale,
     * missing, failed and I/O errors record a status; a cancelled open leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        // Only the catch branches use this local; the other outcomes pass their status straight to
        // updateStatus.
        PlaylistStatus status;
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before open, so time spent opening is not counted in the age;
                // e.g. a file timestamp of 1000 and now of 5000 gives an age of 4000 ms.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // A cancel from onStartCommand can leave the loader cancelled; no status is
                // recorded then, and onHandleIntent reports CANCELLED_LOADING instead.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A non-positive maximum age disables the staleness check
                    if (maxPlaylistAge <= 0 || (age >= 0 && age <= maxPlaylistAge )) {
                        playlist = playlistFile.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        playlist = null;
                        // A stale file yields null, so onHandleIntent sends the not-loaded
                        // broadcast with status STALE.
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                status = PlaylistStatus.NOT_FOUND;
                updateStatus(status);
            } catch (IOException ie) {
                status = PlaylistStatus.ERROR_LOADING;
                ie.printStackTrace();
                updateStatus(status);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences manPreferences = context.getSharedPreferences(PM_PREFERENCES, MODE_PRIVATE);
        if (manPreferences != null && manPreferences.contains(STATUS_PREF)) {
            // valueOf throws IllegalArgumentException if the stored text is not an enum name;
            // updateStatus always stores status.name().
            status = PlaylistStatus.valueOf(manPreferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio230336_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * On success sends the saved broadcast and returns; a null playlist, a null or empty filename,
     * or an IOException falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus status;
        Intent intent;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is recorded before writing so onDestroy leaves this loader running instead of
            // marking it cancelled mid-save.
            updateStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);

                    updateStatus(PlaylistStatus.SAVED);
                    intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Reached for invalid arguments or a failed write.
        status = PlaylistStatus.ERROR_SAVING;
        updateStatus(status);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it, then the value is persisted;
        // commit writes synchronously, so readStatus sees the new status as soon as this returns.
        this.status = status;
        SharedPreferences manPreferences = getSharedPreferences(PM_PREFERENCES, MODE_PRIVATE);
        if (manPreferences != null) {
            SharedPreferences.Editor editor = manPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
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

    /**
     * These helpers read the persisted status, so callers need only a context, not a reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; a pending or running load is marked cancelled,
        // and a pending or running expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus(PlaylistStatus.LOADING);
                Intent broadcastIntent;
                Playlist playlist;
                String result = intent.getStringExtra(EXTRA_FILENAME);
                // Zero or a negative value turns the staleness check off inside loadPlaylist.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_TOTAL_AGE_MILLISECS);
                if (result != null && !"".equals(result)) {
                    playlist = loadPlaylist(result, maxPlaylistAge);
                    // Cancellation is taken from three sources: the flag, the loader state, or an
                    // expander left cancelled by an earlier job, any of which turns the result
                    // into CANCELLED_LOADING.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(result, null);
                        return;
                    }
                } else {
                    // A null or empty filename fails at once without touching the file system.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(result, null);
                    return;
                }
                if (playlist != null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before broadcasting, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, result);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                // No playlist and no cancel: the status extra carries whatever loadPlaylist
                // recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, result);
                sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
                // mid-expansion.
                Playlist original = currentPlaylist;
                String playlistId = null;

                if (original != null) {
                    boolean savePlaylist = false;
                    playlistId = original.id;

                    // Callers must supply all four resource ids; an absent extra gives 0, which is
                    // not a valid resource id, so getStringArray would throw
                    // Resources.NotFoundException.
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename blocks saving; a null one passes this test because
                    // "".equals(null) is false, so savePlaylist later takes its ERROR_SAVING path.
                    if (!"".equals(filename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before doing any work so a cancel that arrived earlier skips the
                    // expansion.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (playlistExpander != null) {
                                String[] source = resources.getStringArray(fileNamesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // The constructor takes only id and name, so the remaining
                                // metadata is copied over by hand.
                                playlistExpander.description = original.description;
                                playlistExpander.author = original.author;
                                playlistExpander.category = original.category;

                                playlist = playlistExpander
                                        .expand(source, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during expansion wins even if a playlist was built, and the shared
                    // playlist stays unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (playlist != null) {
                        // Status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING when a
                        // save follows, and the expanded broadcast is sent before the save starts.
                        updateStatus(PlaylistStatus.EXPANDED);

                        Intent broadcastIntent;
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcastIntent);

                        if (savePlaylist) {
                            // The save runs in this same worker call, so the next queued intent
                            // waits until it finishes.
                            savePlaylist(playlist, filename);

                        }
                        return;
                    }
                }
                // Reached when there is no current playlist, no resources, or the expander built
                // nothing.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand()

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    // The loader state is set directly; the loader is expected to notice it and
                    // stop, after which isCancelled reports true.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();

            }
        }
        // The cancel intent is queued too, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
