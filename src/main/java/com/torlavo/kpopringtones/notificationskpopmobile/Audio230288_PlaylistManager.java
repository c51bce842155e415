/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, driven by
 * ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE intents, and reports each outcome as a broadcast in
 * the default category. A successful load or expand stores its result in the static
 * currentPlaylist, and a save writes whatever playlist is held there. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which the static is*
 * helpers read back from any context. A CANCEL intent is handled on the main thread in
 * onStartCommand and reaches the worker through the cancelled flag and the current loader or
 * expander.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230288_PlaylistManager extends IntentService {
    /**
     * Actions accepted by the service. CANCEL is acted on in onStartCommand rather than
     * onHandleIntent, so it can take effect while the worker is still busy with an earlier intent.
     */
    public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager.action.CANCEL";

    /**
     * Keys of intent extras. FILENAME is an input for LOAD, SAVE and EXPAND and is echoed back in
     * broadcasts. STATUS carries a PlaylistStatus name in NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays that EXPAND reads. Each id defaults to 0 when its
     * extra is absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions sent to listeners. LOADED and SAVED carry EXTRA_FILENAME, and EXPANDED
     * carries EXTRA_PLAYLIST_ID. ERROR carries the status plus whichever of filename and playlist
     * id is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS, so the
     * status outlives this service instance.
     */
    private static final String PREFS_PLAYLIST_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230288.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Shared by every instance and caller in the process. A successful load or expand sets it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent sets it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance's
     * lifetime.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel them from the main thread. Each
     * load or save replaces loader, and each expansion replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio230288_PlaylistManager() {
        super("Audio230288_PlaylistManager");
    }

    /**
     * Runs on the main thread before the intent is queued. A CANCEL intent is still passed to
     * super, so it also reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Setting the state directly marks the loader cancelled. The worker checks
                // isCancelled after open returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While status is SAVING, the loader is writing a file and is left alone. Otherwise a pending
     * or running load is cancelled, and so is any pending or running expansion.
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

    /**
     * Opens the file at path and reads it only if its timestamp is within maxAge; a maxAge of zero
     * or less accepts any age. For example, with maxAge 86,400,000 and a file stamped 90,000,000
     * ms before now, the age exceeds maxAge, so the status becomes STALE and nothing is read. A
     * stale, missing, failed or cancelled file returns null, and status records why.
     */
    private Playlist loadPlaylist(String path, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before open, so time spent opening does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, path);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the timestamp is later than now. Such a file counts as
                    // stale unless maxAge turns the check off.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        // FRESH is assigned only after read returns. If read throws, the catch
                        // below sets NOT_FOUND or ERROR_LOADING instead.
                        newStatus = PlaylistStatus.FRESH;
                    } else {
                        newStatus = PlaylistStatus.STALE;
                        playlist = null;
                    }
                } else {
                    // A cancelled open returns without changing status, and onHandleIntent then
                    // reports it as CANCELLED_LOADING. A plain failure sets ERROR_LOADING and is
                    // reported as NOT_LOADED.
                    if (!loader.isCancelled()) {
                        setStatus(newStatus);
                    }
                    return null;
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from other I/O failures.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Writes the playlist to path through a loader built around it. On success it records SAVING
     * and then SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty path, or an
     * IOException records ERROR_SAVING and sends an ERROR broadcast with the path.
     */
    private void savePlaylist(Playlist playlist, String path) {
        PlaylistStatus newStatus = PlaylistStatus.SAVING;
        if (playlist != null && path != null && !"".equals(path)) {
            setStatus(newStatus);
            // This replaces any loading loader in the field. While status is SAVING, onDestroy
            // does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, path);
                    newStatus = PlaylistStatus.SAVED;
                    setStatus(newStatus);
                    Intent saved = new Intent();
                    saved.setAction(BROADCAST_PLAYLIST_SAVED);
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra(EXTRA_FILENAME, path);
                    sendBroadcast(saved);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                newStatus = PlaylistStatus.ERROR_SAVING;
            } else {
                return;
            }
        }
        else {
            newStatus = PlaylistStatus.ERROR_SAVING;
        }
        setStatus(newStatus);
        broadcastError(path, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, maxAge defaults to 24 × 60 × 60 × 1000 = 86,400,000
                // ms, which is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (path != null && !"".equals(path)) {
                    Playlist playlist = loadPlaylist(path, maxAge);
                    // Cancellation is checked after loading, so a cancel that arrives during open
                    // or read overrides whatever loadPlaylist returned. A cancelled expander from
                    // earlier in this instance also makes this load report as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a playlist that was returned and not cancelled becomes the
                            // current one.
                            currentPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, path);
                            sendBroadcast(loaded);
                        }
                    } else {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status name that loadPlaylist set, such as STALE or
                        // NOT_FOUND, and it tells receivers why nothing was loaded.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, path);
                        sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The new playlist takes the current playlist's id, name, description and author
                // and adds the tracks from four string-array resources. With no current playlist,
                // ERROR_EXPANDING is broadcast with neither a filename nor an id.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;
                    // The id is kept aside so error broadcasts can name the playlist being
                    // expanded.
                    String oldPlaylistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String path = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldBroadcast = false;
                    // A save after expanding happens only when the extra requests it, and it is
                    // skipped when the path is empty. A null path still passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(path)) {
                        shouldBroadcast = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Resources resources;
                    // A cancel that arrived before expansion starts skips reading the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null && (resources = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked before the result is used, so a cancelled expansion never replaces
                    // the current playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null, oldPlaylistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current before the broadcast is sent,
                            // so receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // The save runs after EXPANDED is broadcast, so receivers get the
                        // expansion first and then a SAVED or ERROR broadcast.
                        if (shouldBroadcast) {
                            savePlaylist(newPlaylist, path);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the playlist that is current when this intent is handled, not the one that
                // was current when the intent was sent.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String path = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, path);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus called from another component
     * sees each step once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                PREFS_PLAYLIST_STATUS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREF_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has ever been stored. valueOf throws if the stored name matches
     * no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences(
                PREFS_PLAYLIST_STATUS, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Sends the current status name, so callers set the status before calling this. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errBroadcast = new Intent();
        errBroadcast.setAction(BROADCAST_ERROR);
        errBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errBroadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING makes both isLoading and isSaving return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
