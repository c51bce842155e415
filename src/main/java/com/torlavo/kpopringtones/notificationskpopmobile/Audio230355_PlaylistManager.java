/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it, reporting each outcome through
 * a broadcast. Progress is kept in a volatile field and also mirrored into a private
 * SharedPreferences file, so the static query methods can read it through any ContextWrapper
 * without a reference to the running service. The loaded or expanded playlist is shared through a
 * static field, which EXPAND and SAVE then read as their input. A CANCEL intent is intercepted in
 * onStartCommand on the main thread, while an earlier intent may still be running, and flags the
 * active loader and expander; onHandleIntent checks those flags after the work to choose between a
 * success broadcast and a cancellation error.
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
 * Background service (thread) that loads/saves/expands playlists.
 */
public class Audio230355_PlaylistManager extends IntentService {

    
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND write it, EXPAND and SAVE
     * read it, and the static accessors expose it to other classes.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so once set, any later LOAD or
     * EXPAND handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the most recent loader, which serves both loading and saving; it is a field so
     * onStartCommand and onDestroy can flag it while the worker thread is inside open().
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Constructor.
     */
    public Audio230355_PlaylistManager() {
        // The name is passed to IntentService, which gives it to the worker thread.
        super("Audio230355_PlaylistManager");
    }

    
    /**
     * Get the status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the preference file has no STATUS entry yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // setStatus stores status.name(), so valueOf maps the stored string back to the
                // same constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }
    
    
    /**
     * Is the playlist currently loading or expanding?
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // Reads the persisted value rather than the instance field, so callers need no reference
        // to the service.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Is the playlist currently saving or expanding?
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Is the playlist currently expanding?
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Get the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    /**
     * Set the status.
     * 
     * This method saves the current status in a preference.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so that broadcastError, called right after on the same
        // thread, puts the new status in its extra.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus call made after a broadcast has
                // been received already sees this value.
                editor.commit();
            }
        }
    }
    
    
    /**
     * Broadcast an error message.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status the caller set just before, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    
    /**
     * Load the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before open() so that the file age is measured from the start
                // of the request.
                long timeNow = System.currentTimeMillis();
                this.loader.open(this, filename);
                // If open() is cancelled without throwing, the playlist stays null and the status
                // is left as the caller set it; a failure without throwing maps to ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example with the default one-day limit of 86,400,000 ms: a timestamp 25
                    // hours old gives 90,000,000, which is over the limit, so the status becomes
                    // STALE and null is returned; a timestamp in the future gives a negative age
                    // and is also treated as stale; a limit of zero or less turns the age check
                    // off.
                    long fileAge = timeNow - this.loader.timestamp;
                    if (maxAgeInMilliSeconds > 0
                            && (fileAge < 0 || fileAge > maxAgeInMilliSeconds)) {
                        // The file is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The file is only read when it is recent enough, and FRESH is set only
                        // after read() returns; if read() throws an IOException, the status
                        // becomes ERROR_LOADING.
                        playlist = this.loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The file does not exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so the earlier clause must
                // come first; only other I/O failures reach this one.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    
    /**
     * Save playplist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the loader entirely and reports
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy leaves it alone while the status is SAVING, so
            // a save in progress is not cancelled by teardown.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    // SAVED is committed before the broadcast, so receivers that query getStatus
                    // see the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    
    @Override
    public void onDestroy() {
        // Loaders are cancelled by writing their state directly, expanders through cancel();
        // either is touched only while it is pending or running.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning()) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }        
        super.onDestroy();
    }
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, leaving the status unchanged.
        if (intent != null) {
            
            final String action = intent.getAction();
            
            // Load playlist.
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read so that isLoadingOrExpanding reports true as soon
                // as this request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an
                // int before it is widened to long.
                final long maxAgeInMilliSeconds = intent.getLongExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                
                // A null or empty filename is reported as ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSeconds);
                    
                    // Only send the broadcast if cancel has not been requested.
                    boolean ok = !cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled());
                    // An expander left cancelled by an earlier EXPAND in this instance also makes
                    // ok false, because the expander field persists between intents.
                    if (!ok) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent mIntent = new Intent();
                            mIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so that receivers can fetch it at
                            // once through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            mIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(mIntent);
                        }
                    } else {
                        Intent mIntent = new Intent();
                        mIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        mIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
                        mIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(mIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            // Expand playlist.
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during the expansion does not
                // change the source playlist.
                final Playlist original = currentPlaylist;
                Playlist playlist;
                if (original != null) {
                    final String playlistId = original.id;
                    Resources res = getResources();
                    
                    // The four extras must name string-array resources; each defaults to 0 when
                    // absent.
                    final int filesResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false
                        : intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // Checked before any expanding starts; the early return skips the outcome
                    // checks below.
                    if (this.cancelled) {
                        // Cancel was requested before starting to expand.
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                        
                    } else if (original != null && res != null) {
                        // Assigned to the field before expand() runs, so a CANCEL arriving
                        // mid-expansion can reach it through onStartCommand; the id and name come
                        // from the original playlist, and its description and author are copied
                        // next.
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (expander != null) {
                            final String[] fileNames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = original.description;
                            expander.author = original.author;
                            // The four arrays are read in full before expanding and passed in
                            // parallel; how entries are paired is up to the expander.
                            playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even when it produced a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent mIntent = new Intent();
                            mIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded form.
                            currentPlaylist = playlist;
                            mIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(mIntent);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist overwrites EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING, and sends its own broadcast after PLAYLIST_EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries no playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            // Save playlist.
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; when currentPlaylist is null, it ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
                
            // Cancel any loading or expanding operation.
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing.
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here because onStartCommand runs on the main thread while the worker may be busy
        // with an earlier intent; the CANCEL is still passed to super and queued, but
        // onHandleIntent does nothing for it.
        if (intent != null
                && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230355.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() without a start id ends the service even with requests still queued,
            // which leads to onDestroy and its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }    
}
