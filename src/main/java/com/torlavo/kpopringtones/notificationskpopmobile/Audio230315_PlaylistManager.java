/*
 * Runs playlist work on a background queue of intents: loading a saved playlist from a file,
 * expanding the current playlist into a new one from string-array resources, and saving the
 * current playlist to a file. Each request updates a status that is kept both in a volatile field
 * and in private shared preferences, so other components can query it through the static helpers
 * without binding to the service. Results go out as broadcasts in the default category. The loaded
 * or expanded playlist is not put in the intent; it is kept in a static field that receivers read
 * through getCurrentPlaylist. A cancel intent is caught in onStartCommand on the calling thread
 * and flags the loader or expander that the worker thread is currently driving.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230315_PlaylistManager extends IntentService {
    /**
     * Broadcast actions carry a filename or playlist id as extras, and error broadcasts also carry
     * the status name so receivers can tell errors from cancellations.
     */
    final static String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager.broadcast.ERROR";
    final static String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public final static String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager.action.CANCEL";
    public final static String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";

    public final static String PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230315.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance. LOAD and a successful EXPAND replace it,
     * EXPAND reads it as its template, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand. The LOAD and EXPAND branches check it after
     * or before their work.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio230315_PlaylistManager() {
        super("Audio230315_PlaylistManager");
    }

    final static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any context even
     * when no service instance exists. Returns UNKNOWN if nothing is stored yet. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    final static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus oldStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            oldStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return oldStatus;
    }

    final static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so an expansion blocks
     * callers that check either one.
     */
    final static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus oldStatus = getStatus(context);
        return (oldStatus == PlaylistStatus.LOADING
                || oldStatus == PlaylistStatus.EXPANDING);
    }

    final static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    final static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus oldStatus = getStatus(context);
        return (oldStatus == PlaylistStatus.SAVING
                || oldStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Either id may be null and is then left out. EXTRA_STATUS is always set from the current
     * status, so it must be set before calling this.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio230315_PlaylistManager.BROADCAST_ERROR);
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

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a file is left alone while the status is SAVING, so destruction
        // does not mark a save as cancelled. A pending or running load is flagged cancelled
        // instead.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending()
                || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent. A
                // value of 0 or less turns the age check in loadPlaylist off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1
                                                                       // day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Checked before the null result because loadPlaylist returns null on cancel
                    // without changing the status. Without this check, a cancelled load would be
                    // reported as not loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent statusIntent = new Intent();
                        statusIntent.setAction(
                                Audio230315_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(statusIntent);
                    } else { // playlist != null
                        if (playlist != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(
                                    Audio230315_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            playlistIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published through the static field before the
                            // broadcast is sent, so a receiver can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied once into a local so that a concurrent setCurrentPlaylist cannot swap the
                // template midway through this expansion.
                final Playlist template = currentPlaylist;
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String templatePlaylistId = template.id;
                    Playlist playlist = null;
                    // Each resource id defaults to 0 when its extra is missing, so the caller must
                    // supply all four for getStringArray to find real arrays.
                    final int filesResId = intent
                            .getIntExtra(Audio230315_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent
                            .getIntExtra(Audio230315_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            Audio230315_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesResId = intent.getIntExtra(
                            Audio230315_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off regardless of the extra. A null filename
                    // still honours the extra, and savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expansion so that a
                            // cancel arriving meanwhile can reach it. It starts from the
                            // template's id and name, and author and description are copied over
                            // before expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    template.id,
                                    template.name);
                            if (expander != null) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(tracktypesResId);
                                expander.author = template.author;
                                expander.description = template.description;
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even though no playlist was built. Both error broadcasts
                    // use the template's id, because no new id may exist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            final Intent playlistIntent = new Intent();
                            playlistIntent.setAction(
                                    Audio230315_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            sendBroadcast(playlistIntent);
                        }

                        // The expanded playlist is saved directly, without going through
                        // ACTION_SAVE. A failed save sends a separate ERROR_SAVING broadcast after
                        // the EXPANDED one.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Always writes whatever currentPlaylist holds when this intent is handled, which
                // may be the result of an earlier LOAD or EXPAND in the queue.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. On cancel the
     * status is left unchanged.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
        // The new loader replaces the field before open, so a cancel during open marks this load
        // rather than an older one.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before open, so time spent opening is not counted toward the
                // file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open returns null with the status still LOADING. The caller then
                // detects the cancel through loader.isCancelled.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                final long age = now - loader.timestamp;
                // Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms ago, the
                // age is above the limit and the result is STALE. A timestamp in the future gives
                // a negative age, which is also treated as stale.
                if (maxAgeMillisecs > 0L
                        && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.read(this);

                setStatus(PlaylistStatus.FRESH);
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
     * Runs on the calling thread before the intent is queued. This lets a cancel reach work
     * already running on the worker thread instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(final android.content.Intent intent,
            final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent is still passed to super below and queued, but its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Every path that does not reach the
     * successful return, whether from bad input or an IOException, ends in ERROR_SAVING and an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new loader replaces the loader field. From then on,
            // onDestroy and cancel act on this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(statusIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated before the preference, and commit writes synchronously. As a result,
     * getStatus from another component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            final android.content.SharedPreferences.Editor editor = prefs
                    .edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, value.name());
                editor.commit();
            }
        }
    }
}
