/*
 * Runs playlist load, expand and save jobs as an IntentService: onHandleIntent takes LOAD, EXPAND
 * and SAVE intents one at a time on a worker thread. A CANCEL intent is handled at once in
 * onStartCommand on the main thread, where it sets a flag and cancels the loader or expander in
 * flight. Each job records its progress through setStatus, which keeps the status in a field and
 * in SharedPreferences so the static getStatus helpers can report it to other components, and each
 * job announces its outcome with a broadcast. A loaded or expanded playlist is put in the static
 * currentPlaylist before its broadcast goes out, and SAVE and EXPAND work on whatever playlist is
 * held there.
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

public class Audio230362_PlaylistManager extends IntentService {

    /**
     * Shared by every caller in the process: LOAD and EXPAND replace it on success, and EXPAND and
     * SAVE read it. A SAVE with nothing stored here, through a prior LOAD, EXPAND or
     * setCurrentPlaylist, reaches savePlaylist with null and reports ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile so another
     * thread sees the latest value. It mirrors the value that setStatus persists.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the running job on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelRequested = false;

    /**
     * Kept in fields so CANCEL and onDestroy can stop the job in flight; each LOAD, SAVE and
     * EXPAND replaces the field it uses.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * EXPANDING counts here because an EXPAND ends in a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.SAVING  ||  s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, since a successful expansion replaces currentPlaylist just as a
     * load does.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.LOADING  ||  s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value rather than the instance field, so it needs no service instance
     * and reports the last status written, even after the service stopped; a missing key gives
     * UNKNOWN. The preferences name must match the one in setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * commit writes synchronously on the calling thread, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences sp = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", s.name());
                spe.commit();
            }
        }
    }

    public Audio230362_PlaylistManager() {
        super("Audio230362_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader running while status is SAVING is left alone so a save in progress is not
        // interrupted; only a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING  &&  playlistLoader != null  &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null  &&  (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because that method runs queued intents
            // one at a time, so a CANCEL would otherwise wait behind the job it is meant to stop.
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, but onHandleIntent has no branch
        // for it and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // Both a null and an empty name fail without touching the loader; broadcastError
                // adds the name to the extras only when it is non-null.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);//error
                } else {
                    // loadPlaylist leaves status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader was cancelled during open; p is non-null only
                    // on the FRESH path.
                    final Playlist p = loadPlaylist(fileName, maxAgeMillis);
                    // A cancel from any of the three sources overrides the outcome, even a
                    // playlist that was read, and is reported as CANCELLED_LOADING.
                    if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                final Intent i = new Intent();
                                i.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sendBroadcast so a receiver calling
                                // getCurrentPlaylist sees the new playlist.
                                currentPlaylist = p;
                                i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(i);
                            }
                        } else {
                            final Intent i = new Intent();
                            i.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, so receivers can tell STALE
                            // from NOT_FOUND or ERROR_LOADING.
                            i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(i);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String fileName = null;
                boolean saveAfterExpanding = false;
                // Taken once, so the whole job works on one reference even if currentPlaylist is
                // replaced meanwhile.
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist;
                if (originalPlaylist != null) {
                    String id = originalPlaylist.id;
                    // The four ids name string-array resources that are read below and passed to
                    // expand together; each defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                    // A save follows only when the name is not empty and the caller set
                    // SAVE_AFTER_EXPANDING, which defaults to false.
                    saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL already received stops the job before any resources are read.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);//error
                        expandedPlaylist = null;
                    } else if (originalPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs so CANCEL or onDestroy can
                            // cancel it mid-expansion; it starts from the original id and name,
                            // and description and category are copied over before expanding.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.category = originalPlaylist.category;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported above, before expansion started.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in LOAD, so receivers read the
                            // expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        // savePlaylist moves status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);//error
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.action.SAVE".equals(action)) {
                // Status is set before savePlaylist checks its arguments, so a null playlist or
                // empty name still ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    /**
     * Returns null unless the file is fresh. A maxAgeMillis of 0 or less skips the age check. A
     * negative age, meaning timestamp is in the future, counts as stale. Example: a file saved
     * 25 h ago with the 24 h default gives STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist p = null;
        // Stored in the field before open so CANCEL or onDestroy can mark it cancelled while the
        // file is opened.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the time spent opening does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.open(this, fileName);
                // A loader that was cancelled but did not fail sets no status here, leaving
                // LOADING for the cancellation check in onHandleIntent.
                if (!playlistLoader.isCancelled()  &&  !playlistLoader.isFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // The upper bound is inclusive: with the default window, a file stamped
                    // exactly 86,400,000 ms before now is still FRESH.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        // The file is read only after the age check, so a stale file is never
                        // parsed and p stays null.
                        p = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void savePlaylist(Playlist p, String fileName) {
        // Any null or empty argument skips saving and falls through to the ERROR_SAVING report at
        // the end.
        if (p != null && fileName != null && !"".equals(fileName)) {
            // Set again because the EXPAND path arrives with status EXPANDED; SAVING also keeps
            // onDestroy from cancelling this loader.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist and replaces any earlier load loader in the field.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(i);
                    // This return is what skips the ERROR_SAVING report below; an IOException from
                    // save falls through to it.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The STATUS extra is the current field value, so callers set the failing status first; file
     * name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String origPlaylistId) {
        final Intent i = new Intent();
        i.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", fileName);
        }
        if (origPlaylistId != null) {
            i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", origPlaylistId);
        }
        sendBroadcast(i);
    }
}
