/*
 * Runs playlist requests one at a time on the IntentService worker thread. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE, and each sets a status through setStatus and reports its
 * outcome by broadcast. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * SAVE and EXPAND read and which other code reaches through the static accessors. The status is
 * also written to shared preferences, so readStatus, isLoading, isSaving and isExpanding work from
 * outside the service. CANCEL is acted on in onStartCommand on the main thread, which sets
 * cancelRequested and cancels the loader and expander fields the worker is using.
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
 * Service that loads, expands and saves the current playlist. Each
 * request arrives as an Intent and its outcome is reported by a
 * broadcast; the last status is also kept in shared preferences.
 */
public class Audio230352_PlaylistManager extends IntentService {

    /**
     * Intent extras shared by requests and result broadcasts. FILENAME is the file read or
     * written, MAX_AGE_MILLISECS limits a load, the four RES_ID extras are string-array resource
     * ids for EXPAND, PLAYLIST_ID tags expand results, and STATUS carries a PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

    /**
     * Request actions handled by onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand.
     */
    public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.action.CANCEL";

    /**
     * Success broadcasts, each sent with CATEGORY_DEFAULT.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * NOT_LOADED is sent when a load ends without a playlist and ERROR for every other failure or
     * cancellation; both carry EXTRA_STATUS.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file that holds the status under KEY_STATUS, so the status outlives the service
     * instance.
     */
    private static final String PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager";

    private static final String KEY_STATUS = "STATUS";

    /**
     * In-memory copy of the last status, written only by setStatus. It is volatile because
     * onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist survives between service instances: an IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Returns the most recently loaded or expanded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the current playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    /**
     * Reads the stored status rather than the instance field, so no service instance is needed.
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String in = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(in);
        }
        
        return status;
    }

    /**
     * Updates the field and the preferences together, so the broadcasts and outside readers see
     * the same value.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;

        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, st.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows, and a receiver that calls readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here, and in isSaving it counts as saving as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio230352_PlaylistManager() {
        super("Audio230352_PlaylistManager");
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, playlistLoader holds the saver built in savePlaylist, so it
        // is left alone and the save can finish. Otherwise a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // An unfinished expansion is cancelled whatever the status.
        if (playlistExpander != null
            && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the data is fresh enough. Every other outcome returns null, with the reason left in
     * status (STALE, NOT_FOUND or ERROR_LOADING). After a cancel the status is left unchanged, and
     * onHandleIntent reports it as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist p = null;
        // Stored in the field before opening, so onStartCommand and onDestroy can cancel it
        // mid-load.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;

                    // A maxAge of zero or less turns off the age check. Otherwise a timestamp in
                    // the future (negative age) or one older than maxAge counts as stale. With the
                    // default of 86,400,000 ms, a file written 25 hours earlier has an age of
                    // 90,000,000 and is not read.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Written on the worker thread and read or cancelled on the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by onStartCommand and never cleared here, so after a cancel every later LOAD or
     * EXPAND this instance handles is reported as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Success sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename,
     * or an IOException falls through to the ERROR broadcast with status ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // playlistLoader is reused for writing, which is why onDestroy checks for SAVING
            // before cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
        }

        // Broadcast error having fallen through the bottom
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name so receivers can tell which failure happened. The filename and
     * playlist id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Requests arrive one at a time on the worker thread. Each branch sets its status before
     * broadcasting, so the broadcast and readStatus agree.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is one day: 1000*60*60*24 = 86,400,000 ms. It is computed in
                // int, and the value fits.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                  (long) (1000 * 60 * 60 * 24));

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAge);

                    // The cancel check comes before the result check, so a playlist read just
                    // before a cancel is dropped and currentPlaylist keeps its old value.
                    if (cancelRequested
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p == null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                    else if (p != null) {

                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist.
                        currentPlaylist = p;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = currentPlaylist;

                // Expansion works on a playlist that has already been loaded.
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Each extra is a string-array resource id; a missing one reads as 0.
                    int playlistLabel = 0;
                    int files = intent.getIntExtra(EXTRA_FILES_RES_ID, playlistLabel);
                    int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, playlistLabel);
                    int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, playlistLabel);
                    int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, playlistLabel);

                    String targetFilename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean save = false;
                    // A save after expansion is requested only when the filename is not empty. A
                    // null filename passes this test and reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    if (!"".equals(targetFilename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;
                    // A cancel that arrived before this request skips the expansion entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    }
                    else if (current != null) {

                        Resources res = getResources();
                        if (res != null) {
                            // Kept in the field before expanding, so a cancel on the main thread
                            // can reach it.
                            playlistExpander =
                                new Playlist.PlaylistExpander(current.id, current.name);

                            if (playlistExpander != null) {
                                String[] filesArray = res.getStringArray(files);
                                String[] titlesArray = res.getStringArray(titles);
                                String[] descriptionsArray = res.getStringArray(descriptions);
                                String[] trackTypesArray = res.getStringArray(trackTypes);

                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Only the id and name go through the constructor. The folder
                                // is copied so the expanded playlist keeps it.
                                expander.folder = current.folder;
                                expanded =
                                    expander.
                                    expand(filesArray, titlesArray,
                                           descriptionsArray,
                                           trackTypesArray).build();
                                           
                            }
                        }
                    }

                    // The checks run in this order so that an early cancel, a cancel during
                    // expansion, a success and a failure each lead to a single branch.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancel seen before expanding has already been reported.
                    }
                    else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    }
                    else if (expanded != null) {

                        // EXPANDED is broadcast before any save. A save then sends its own SAVED
                        // or ERROR broadcast and leaves the status at SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        Playlist p = expanded;

                        if (p != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            sendBroadcast(loadedIntent);
                        }
                        if(save) {
                            savePlaylist(p, targetFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, current.id);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // savePlaylist then moves the status on to SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    
    /**
     * Handles a cancel request as soon as it arrives: flags the
     * cancellation, stops any running load or expansion and stops
     * the service.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as each intent arrives, before the intent joins
        // the worker queue, so a cancel takes effect while an earlier request is still running.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {

            cancelRequested = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service, and onDestroy then also cancels any unfinished expansion.
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand (intent, flags, startId);
    }
}
