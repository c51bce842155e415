/*
 * Runs playlist work on an IntentService worker thread. A LOAD intent reads a saved playlist file
 * and keeps it only if it is recent enough. An EXPAND intent rebuilds the current playlist from
 * string-array resources and can then save it, and a SAVE intent writes the current playlist to a
 * file. The current playlist sits in a static field shared through the static accessors, and every
 * step is recorded by setStatus both in a volatile field and in SharedPreferences, so the static
 * is…() queries work without a service instance. Results go out as broadcasts, and a CANCEL intent
 * is caught in onStartCommand on the main thread, where it flags the running loader or expander
 * and stops the service.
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

public class Audio230351_PlaylistManager extends IntentService {
    // a reference to the currently displayed Playlist
    private static Playlist currentPlaylist;

    // a reference to the Playlist Loader and Expander if they are running
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // whether the task has been cancelled
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, so it must be set before they run. It is
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;

    public Audio230351_PlaylistManager() {
        super(Audio230351_PlaylistManager.class.getSimpleName()) ;
    }

    /**
     * Static, so the playlist outlives any one service instance. The worker thread replaces it
     * after a successful load or expansion, and no lock guards it.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    /**
     * Opens the file, then reads it only when it is fresh enough. It returns null when the file is
     * stale, missing, failed to open or the load was cancelled, and leaves the reason in status. A
     * maxAge of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader() ;
        Playlist result = null ;
        if (loader != null) {
            try {
                long now = System.currentTimeMillis() ;
                loader.open(this, filename) ;
                // On cancel the status is left as the caller set it. On failure it is ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed() ) {
                    // Example: with maxAge 86400000, a file stamped 3600000 ms before now gives
                    // age 3600000 and is read as FRESH. A stamp 90000000 ms old, or one later than
                    // now (negative age), gives STALE and no read.
                    long age = now - loader.timestamp ;
                    if ((maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                        // Reading happens only after the age check passes, so a stale file's
                        // contents are not parsed.
                        result = loader.read(this) ;
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace() ;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result ;
    }

    /**
     * Reads the status persisted by setStatus, using the same preferences name and STATUS key, and
     * returns UNKNOWN when nothing is stored yet. A stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper appContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN ;
        // read the status from the Shared Preferences
        SharedPreferences preferences = appContext.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager", Context.MODE_PRIVATE) ;
        if ((preferences != null) && (preferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) ;
        }

        return result ;
    }

    /**
     * Replaces the shared playlist that SAVE and EXPAND intents work on.
     */
    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current ;
    }

    /**
     * Saves through a loader wrapped around the playlist. On success it sets SAVED, broadcasts
     * PLAYLIST_SAVED with the filename and returns early. A null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy and a CANCEL see the saving loader
            // rather than one left from an earlier load.
            loader = new Playlist.PlaylistLoader(playlist) ;
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent() ;
                    broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_SAVED") ;
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
                    broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent) ;
                    return ;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING) ;
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the next step runs and is
     * seen by the static queries in other components.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus ;
        // persist the new status in Shared Preferences
        SharedPreferences preferences = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager", Context.MODE_PRIVATE) ;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit() ;
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the error status first.
     * Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent() ;
        broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.ERROR") ;
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name()) ;
        if (filename != null) {
            broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent) ;
    }

    /**
     * These checks read the persisted status, not the field, so any component holding a context
     * can use them even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper appContext) {
        return (loadStatus(appContext) == PlaylistStatus.EXPANDING) ;
    }

    static boolean isLoadingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = loadStatus(appContext) ;
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ;
    }

    static boolean isSavingOrExpanding(ContextWrapper appContext) {
        PlaylistStatus status = loadStatus(appContext) ;
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // if we are still loading/expanding then stop doing the work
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
     * IntentService calls this on a single worker thread, one intent at a time, so LOAD, EXPAND
     * and SAVE requests do not overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true from the start of the request.
                setStatus(PlaylistStatus.LOADING) ;
                final String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // defaults to one day
                long maxAge = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, without creating a loader.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null) ;
                    return ;
                }

                // now that we're ready for it, go off and load the playlist
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading because CANCEL arrives on the main thread
                // while loadPlaylist runs. Any of the three flags turns the outcome into
                // CANCELLED_LOADING, even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING) ;
                    broadcastError(filename, null) ;
                } else {
                    // A null result means stale, missing, failed or cancelled. The NOT_LOADED
                    // broadcast sends the status left by loadPlaylist, so receivers can tell
                    // which.
                    if (newPlaylist != null) {
                        // broadcast the successful load to interested receivers
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist gets the new one.
                        currentPlaylist = newPlaylist ;
                        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename) ;
                        sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING) ;
                Playlist newPlaylist = null ;
                // A local copy is taken, so a replacement of the static field during expansion
                // does not change which playlist this run uses.
                Playlist current = currentPlaylist ;
                if (current != null) {
                    // The expanded playlist keeps the current playlist's id and name. The author
                    // is carried over below.
                    String newPlaylistId = current.id ;
                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // rejects 0 with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0) ;
                    int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0) ;
                    int descriptionsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0) ;
                    int trackTypesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0) ;
                    String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME") ;
                    // An empty filename turns saving off. A null one still enables it when the
                    // flag is set, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ;

                    // now that we're ready for it, go off and expand the current playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, current.id) ;
                        return;
                    } else {
                        newPlaylist = null ;
                        if (current != null) {
                            // build the expanded playlist from the string-array resources
                            Resources resources = getResources() ;
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(newPlaylistId, current.name) ;
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId) ;
                                    String[] titles = resources.getStringArray(titlesResId) ;
                                    String[] descriptions = resources.getStringArray(descriptionsResId) ;
                                    String[] trackTypes = resources.getStringArray(trackTypesResId) ;

                                    expander.author = current.author;

                                    // expand() takes the four arrays, and build() turns the
                                    // expander into the new playlist.
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that reached the expander during expand() wins over any result, so
                    // the current playlist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                        broadcastError(null, newPlaylistId);
                    }else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            if (newPlaylist != null) {
                                // broadcast the successful expansion to interested receivers
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPlaylist ;
                                broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id) ;
                                sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast, so status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename) ;
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, newPlaylistId) ;
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, and the error
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.action.SAVE".equals(action)) {
                // save the current playlist
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"));
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so CANCEL can
        // reach a loader or expander busy on the worker thread. The cancelled flag is never
        // cleared, so a later LOAD or EXPAND handled by this instance reports cancellation.
        // stopSelf() ends the service, which leads to onDestroy.
        if (intent != null && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true ;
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
}
