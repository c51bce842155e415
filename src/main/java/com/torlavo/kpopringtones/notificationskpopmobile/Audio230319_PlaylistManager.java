/*
 * A background IntentService that loads, expands and saves a playlist, one queued request at a
 * time, and reports each outcome as a broadcast. onHandleIntent dispatches on the action: LOAD
 * reads a file through a Playlist.PlaylistLoader with an age check, EXPAND builds a new playlist
 * from the static current one plus string-array resources and may then save it, and SAVE writes
 * the current playlist. Every status change goes through setStatus, which mirrors it into shared
 * preferences so that the static is* helpers can query it from other components. CANCEL is acted
 * on in onStartCommand, so it can reach a load or expand that is already running.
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

public class Audio230319_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives a single service instance. Only a successful LOAD or EXPAND (or
     * setCurrentPlaylist) replaces it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    public static final String sharedPrefsFilename = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230319.PlaylistManager";
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. It is never reset, so once set it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy can reach the expander or loader in use
     * by the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the last value passed to setStatus; the broadcasts take EXTRA_STATUS from its name.
     */
    private volatile PlaylistStatus status;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the file's timestamp on open, so a stale file is never parsed. Returns null when the
     * file is stale, missing or unreadable, or when the loader was cancelled or failed while
     * opening. A failure sets ERROR_LOADING; on a cancel the status set by the caller is left
     * unchanged.
     */
    private Playlist loadPlaylistFile(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            PlaylistStatus newStatus = null;
            try {
                // The time is taken before open, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    // For example, with the one-day default of 86400000, a timestamp 90000000 ms
                    // ago gives an age above the limit and yields STALE. A timestamp 5 ms in the
                    // future gives -5, which is also STALE. A maximum of 0 or less skips the
                    // check.
                    long age_millisecs = now - this.playlistLoader.timestamp;
                    // A positive maximum age rejects playlists that are too old or dated in the future
                    if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The read comes before FRESH is set, so an IOException from read skips
                        // FRESH and ends as ERROR_LOADING.
                        playlist = this.playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e2) {
                IOException e3 = e2;
                e3.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no STATUS key has been stored yet. Otherwise Enum.valueOf needs the
     * stored string to be an exact PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(sharedPrefsFilename, Context.MODE_PRIVATE);
        if (sharedPrefs == null || !sharedPrefs.contains("STATUS")) {
            return status;
        }
        PlaylistStatus status2 = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status2;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The guard fails fast with ERROR_SAVING and an error broadcast before any loader is created.
     * On success the order is SAVED, then a PLAYLIST_SAVED broadcast carrying the filename.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is stored in the field, but onDestroy leaves it alone while the status is
        // SAVING, so a save is not cut short.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                IOException e2 = e;
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, (String) null);
            }
        }
    }

    /**
     * The in-memory field is updated first. commit writes synchronously, so readStatus in another
     * component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(sharedPrefsFilename, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status, so callers set the error status before calling
     * this. Null filename or id extras are simply left out.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * This and the next two helpers read the persisted status rather than a live field. They
     * therefore report the last status written, even after the service has stopped.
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

    public Audio230319_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio230319_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the preferences keep whatever status was
        // last committed until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override // android.app.IntentService, android.app.Service
    public void onCreate() {
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        // A pending or running loader is stopped by setting its state directly, except during a
        // save. The expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override // android.app.IntentService
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is 86400000 ms, which is 24 hours.
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(filename, max_age_millisecs);
                // A cancel on the service flag, the loader or an expander turns the outcome into
                // CANCELLED_LOADING, even when a playlist was read. The expander check covers one
                // left over from an earlier EXPAND in this instance.
                if (!this.cancelled && ((this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                            return;
                        }
                        return;
                    }
                    // A null result here carries the status left by loadPlaylistFile, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why. A cancelled
                    // open does not reach this point, because the check above catches it.
                    Intent broadcastIntent2 = new Intent();
                    broadcastIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent2.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent2.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent2);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, (String) null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist the whole branch is skipped and the request ends in
                // ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlist_old = currentPlaylist;
                Playlist playlist_new = null;
                if (playlist_old != null) {
                    String original_playlist_id = playlist_old.id;
                    // Each resource id reads as 0 when its extra is absent.
                    int files_array_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_array_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_array_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_array_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save whatever the flag says. A null filename
                    // still passes this test, and savePlaylistFile then turns it into
                    // ERROR_SAVING.
                    boolean save_after_expanding = "".equals(save_filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The service flag is checked once before building. A cancel that arrives
                    // during the build is seen afterwards through the expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist_old.id);
                        playlist_new = null;
                        return;
                    } else if (playlist_old != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Copies the metadata so the expanded playlist keeps the old id,
                            // title, author, category and description.
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist_old.id, playlist_old.name);
                            if (this.playlistExpander != null) {
                                String[] files = res.getStringArray(files_array_id);
                                String[] titles = res.getStringArray(titles_array_id);
                                String[] descriptions = res.getStringArray(descriptions_array_id);
                                String[] track_types = res.getStringArray(track_types_array_id);
                                this.playlistExpander.author = playlist_old.author;
                                this.playlistExpander.category = playlist_old.category;
                                this.playlistExpander.description = playlist_old.description;
                                playlist_new = this.playlistExpander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // An expander cancel outranks a built result, so a playlist finished after the
                    // cancel is dropped and the current one is kept.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, original_playlist_id);
                        return;
                    } else if (playlist_new != null) {
                        // EXPANDED is set and broadcast before the optional save. The save then
                        // overwrites it with SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist_new != null) {
                            Intent broadcastIntent3 = new Intent();
                            broadcastIntent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent3.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist_new;
                            broadcastIntent3.putExtra(EXTRA_PLAYLIST_ID, playlist_new.id);
                            sendBroadcast(broadcastIntent3);
                        }
                        if (save_after_expanding) {
                            savePlaylistFile(playlist_new, save_filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, original_playlist_id);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylistFile. A null current playlist or
                // a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylistFile(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so it reaches a load or expand
        // that the worker thread is running. stopSelf leads to onDestroy, which cancels the same
        // objects again if they are still pending or running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued, and it does nothing when it later reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
