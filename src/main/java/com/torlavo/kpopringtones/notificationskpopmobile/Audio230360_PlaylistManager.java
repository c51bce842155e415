/*
 * Runs LOAD, EXPAND and SAVE requests for one playlist kept in a static field, on the
 * IntentService worker thread, and reports each outcome by broadcast. Every step records a
 * PlaylistStatus both in a field and in shared preferences, and static helpers read the stored
 * copy so other components can check progress. LOAD reads a file through a PlaylistLoader with an
 * age limit, EXPAND rebuilds the current playlist from resource arrays with a PlaylistExpander and
 * can then save it, and SAVE writes the current playlist. A CANCEL intent is acted on in
 * onStartCommand, which flags the service and cancels any active loader or expander; onDestroy
 * does the same unless a save is under way.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230360_PlaylistManager extends IntentService {


    public Audio230360_PlaylistManager() {
        super("Audio230360_PlaylistManager");
    }


    /**
     * Returns the static playlist shared by all instances; it stays null until a LOAD or EXPAND
     * succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and passes the
     * age limit; otherwise it returns null and leaves a status saying why (ERROR_LOADING, STALE or
     * NOT_FOUND), which onHandleIntent forwards in its not-loaded broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge_millisecs) {
        Playlist loaded_playlist = null;

        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled from the main thread while open or read runs here.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Taken before open, so the age is measured from when the load began and not from
                // after the file was opened.
                long load_start_time = System.currentTimeMillis();

                loader.open(this, filename);

                // A failure sets ERROR_LOADING; on a cancel the status written by the caller stays
                // in place.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: with the default limit of 86,400,000 ms, a file stamped 90,000,000 ms
                // before the start gives an age of 90,000,000, which is over the limit and marks
                // the file STALE.
                long file_age = load_start_time - loader.timestamp;
                // A limit of zero or less turns the age check off; a negative age, from a
                // timestamp after the start time, is treated as stale as well.
                if ((maxAge_millisecs > 0) && (file_age < 0 || file_age > maxAge_millisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The content is read only after the age has been accepted, so a stale file is
                // never parsed.
                loaded_playlist = loader.read(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loaded_playlist;
    }

    /**
     * Static so any context can ask for the state of the last request; the result is UNKNOWN when
     * no status has been stored yet. The preference file name must match the one writeStatus uses.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            "STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist argPlaylist) {
        currentPlaylist = argPlaylist;
    }


    /**
     * Saves only when both the playlist and a non-empty filename are given; success ends with
     * SAVED and a saved broadcast carrying the filename, while rejected input or an IOException
     * ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(
            Playlist playlist_to_save, String filename) {

        boolean save_succeeded = false;

        if (playlist_to_save != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field; onDestroy skips cancelling it while the status is
            // SAVING, so a save is allowed to finish.
            loader = new Playlist.PlaylistLoader(playlist_to_save);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    save_succeeded = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                            filename);
                    sendBroadcast(broadcast_intent);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        // Reached when the input was rejected or loader.save threw.
        if (!save_succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field used by broadcastError and onDestroy, and the stored copy read by the
     * static helpers.
     */
    private void setStatus(PlaylistStatus argStatus) { status = argStatus; writeStatus(argStatus); }

    private void writeStatus(PlaylistStatus argStatus) {
        SharedPreferences prefs = getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes the value synchronously on the worker thread before the next step
                // runs.
                editor.putString("STATUS", argStatus.name()).commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call setStatus first; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent error_broadcast_intent = new Intent();
        error_broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.broadcast.ERROR");
        error_broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        error_broadcast_intent.putExtra(
                "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            error_broadcast_intent.putExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlist_id != null) {
            error_broadcast_intent.putExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
                    playlist_id);
        }
        sendBroadcast(error_broadcast_intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = readStatus(context) == PlaylistStatus.EXPANDING;
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus checked_status = readStatus(context);
        boolean is_loading_or_expanding = checked_status == PlaylistStatus.LOADING || checked_status == PlaylistStatus.EXPANDING;
        return is_loading_or_expanding;
    }

    /**
     * Each of these helpers reads the stored status once and compares it with the named states.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus checked_status = readStatus(context);
        return (checked_status == PlaylistStatus.SAVING || checked_status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // If playlist data was being loaded then cancel the process.
        //
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // If the playlist was being expanded then cancel the process.
        //
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for one queued intent at a time; an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // When the caller gives no age limit, one day in milliseconds is used.
                final long maxAge_millisecs = intent.getLongExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && ! "".equals(filename)) {

                    Playlist loaded_playlist = loadPlaylist(filename, maxAge_millisecs);
                    // Any of the three cancel signals (the service flag, the loader's state or the
                    // expander's state) turns the result into CANCELLED_LOADING, even if a
                    // playlist was read.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loaded_playlist != null) {
                            if (loaded_playlist != null) {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on success, so a failed load
                                // leaves the previous one in place.
                                currentPlaylist = loaded_playlist;
                                broadcast_intent.putExtra(
                                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcast_intent);
                            }                       }
                        else {
                            // The STATUS extra carries whatever status loadPlaylist left, such as
                            // STALE or NOT_FOUND, so receivers can tell the reasons apart.
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast_intent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast_intent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcast_intent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND rebuilds the current playlist from four string-array resources, keeping
                // its id, name, description, author and category.
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local so the checks and the copied fields below all use the
                // same playlist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlist_id = playlist.id;
                Playlist expanded_playlist = null;
                // All four ids default to 0 when missing, and getStringArray needs a real array
                // resource, so callers must supply every id.
                final int files_res_id = intent.getIntExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles_res_id = intent.getIntExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions_res_id = intent.getIntExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int track_types_res_id = intent.getIntExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean save_after_expand =
                        ! "".equals(filename) && intent.getBooleanExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                // The service flag is checked before any resources are read, so a CANCEL that
                // arrived earlier stops the work here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    expanded_playlist = null;
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in a field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] the_files = resources.getStringArray(files_res_id);
                            final String[] the_titles = resources.getStringArray(titles_res_id);
                            final String[] the_descriptions = resources.getStringArray(descriptions_res_id);
                            final String[] the_track_types = resources.getStringArray(track_types_res_id);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expanded_playlist = expander.expand(the_files, the_titles, the_descriptions, the_track_types).build();
                        }
                    }
                }

                // A cancel takes priority over a built result, so a playlist that was expanded and
                // then cancelled is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                }
                else if (expanded_playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expanded_playlist != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only here and on a successful LOAD.
                        currentPlaylist = expanded_playlist;
                        broadcast_intent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID",
                                expanded_playlist.id);
                        sendBroadcast(broadcast_intent);
                    }
                    // The save happens after the expanded broadcast, so receivers see EXPANDED
                    // before SAVING or SAVED.
                    if (save_after_expand) {
                        savePlaylist(expanded_playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // A null current playlist makes savePlaylist end with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here; cancelling is handled in onStartCommand
            }

        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
     * request that onHandleIntent is still working on. The super call still queues the CANCEL
     * intent, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230360.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy once the current
                // work returns.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Volatile because the worker thread writes these fields and the main thread reads or writes
     * them in onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared in this class.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single service instance and the static accessors can reach
     * it.
     */
    private static Playlist currentPlaylist;

}
