/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, rebuilding the
 * current playlist from string-array resources, and saving it to a file. Each outcome is announced
 * by broadcast. The status is kept both in a field and in private shared preferences, so other
 * components can poll it through the static helpers. A successful load or expand stores its result
 * in the static current playlist, which EXPAND and SAVE then read, so one of them (or
 * setCurrentPlaylist) must come first. CANCEL is acted on in onStartCommand, ahead of the queue,
 * by flagging the loader and expander that the worker thread checks.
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

public class Audio230353_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file; it holds only the STATUS key, written by setStatus and
     * read by getStatus.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    private static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230353.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist outlives each service instance; within this class it is replaced
     * only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; broadcasts copy it into EXTRA_STATUS and onDestroy reads
     * it, while other components read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread; once set it
     * stays true for the life of this instance.
     */
    private volatile boolean cancelRequested;

    public Audio230353_PlaylistManager() {
        super("Audio230353_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; stored values are always enum names from
     * setStatus, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
        if ( ( preferences != null ) && ( preferences.contains( STATUS_PREF ) ) ) playlistStatus = PlaylistStatus.valueOf( preferences.getString( STATUS_PREF, PlaylistStatus.UNKNOWN.name() ) );
        return playlistStatus;
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString( STATUS_PREF, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * These read the persisted status, so they reflect the last state written by whichever service
     * instance ran most recently.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus( contextWrapper );
        return ( ( playlistStatus == PlaylistStatus.LOADING ) || ( playlistStatus == PlaylistStatus.EXPANDING ) );
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus( contextWrapper );
        return ( playlistStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus( contextWrapper );
        return ( ( playlistStatus == PlaylistStatus.SAVING ) || ( playlistStatus == PlaylistStatus.EXPANDING ) );
    }

    /**
     * onStartCommand runs on the main thread, so a cancel reaches the loader and expander while
     * onHandleIntent is still busy on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( ( intent != null ) && ( ACTION_CANCEL.equals( intent.getAction() ) ) ) {
            // Cancel the Intent
            cancelRequested = true;

            // Cancel the Playlist loader
            if ( playlistLoader != null ) {
                // The loader is cancelled by writing its state directly, whereas the expander is
                // cancelled through its own method.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel the Playlist expander
            if ( playlistExpander != null ) {
                playlistExpander.cancel();
            }

            // Cancel the service
            stopSelf();
        }
        // The cancel intent is still handed on, so it gets queued; onHandleIntent then does
        // nothing for it.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the save helper, so it is left alone; only a pending
        // or running load is cancelled.
        if ( status != PlaylistStatus.SAVING ) {
            if ( ( playlistLoader != null ) && ( playlistLoader.isPending() || playlistLoader.isRunning() ) ) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ( ( playlistExpander != null ) && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day (86400000 ms); a value of 0 or less accepts any age in
                // loadPlaylist.
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, (long)( 86400000 ) );
                if ( ( filename != null ) && ( !"".equals( filename ) ) ) {
                    Playlist playlist = loadPlaylist( filename, maxAge );
                    // The result counts only if no cancel arrived during the load; the expander
                    // checked here may be one left from an earlier EXPAND in this instance.
                    if ( ( !cancelRequested ) && ( ( playlistLoader == null ) || ( !playlistLoader.isCancelled() ) ) && ( ( playlistExpander == null ) || ( !playlistExpander.isCancelled() ) ) ) {
                        if ( playlist == null ) {
                            // The status sent here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING, including when the loader reported
                            // failure.
                            Intent broadcast = new Intent();
                            broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            broadcast.putExtra( EXTRA_STATUS, status.name() );
                            broadcast.putExtra( EXTRA_FILENAME, filename );
                            sendBroadcast( broadcast );
                        } else {
                            if ( playlist != null ) {
                                Intent broadcast = new Intent();
                                broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                                // Stored before sending, so receivers can fetch the playlist
                                // through getCurrentPlaylist as soon as they get the broadcast.
                                Audio230353_PlaylistManager.setCurrentPlaylist( playlist );
                                broadcast.putExtra( EXTRA_FILENAME, filename );
                                sendBroadcast( broadcast );
                            }
                        }
                    } else {
                        // This replaces whatever status loadPlaylist set, so a cancel always
                        // reports CANCELLED_LOADING.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                } else {
                    // Reached for a null or empty filename; the error broadcast then carries no
                    // filename extra when it was null.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if ( ACTION_EXPAND.equals( action ) ) {
                // EXPAND needs a current playlist; its id and name seed the expander.
                setStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = null;
                String playlistId = null;
                Playlist currentPlaylist = Audio230353_PlaylistManager.getCurrentPlaylist();
                if ( currentPlaylist != null ) {
                    playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving needs the flag and a non-empty filename; a null filename passes this
                    // test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = ( ( !"".equals( filename ) ) && ( intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ) );
                    // A cancel that arrived before expansion starts ends here without building an
                    // expander.
                    if ( cancelRequested ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, currentPlaylist.id );
                        return;
                    } else if ( currentPlaylist != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander( currentPlaylist.id, currentPlaylist.name );
                            if ( playlistExpander != null ) {
                                String[] files = resources.getStringArray( filesResId );
                                String[] titles = resources.getStringArray( titlesResId );
                                String[] descriptions = resources.getStringArray( descriptionsResId );
                                String[] trackTypes = resources.getStringArray( trackTypesResId );
                                // The four arrays are read from the resource ids in the intent,
                                // each defaulting to 0 when the extra is absent.
                                playlist = playlistExpander.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }
                    // Cancellation is tested before the result, so a cancelled expand is reported
                    // as cancelled even when build returned a playlist.
                    if ( ( playlistExpander != null ) && ( playlistExpander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else if ( playlist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        if ( playlist != null ) {
                            Intent broadcast = new Intent();
                            broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces the current one before the broadcast,
                            // which carries only its id.
                            Audio230353_PlaylistManager.setCurrentPlaylist( playlist );
                            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            sendBroadcast( broadcast );
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVED or ERROR_SAVING.
                        if ( saveAfterExpanding ) {
                            savePlaylist( playlist, filename );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } else {
                    // No current playlist to expand, so the error carries neither a filename nor
                    // an id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ACTION_SAVE.equals( action ) ) {
                setStatus( PlaylistStatus.SAVING );
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // in ERROR_SAVING.
                savePlaylist( Audio230353_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
            } else if ( ACTION_CANCEL.equals( action ) ) {
                // See onStartCommand()
            }
        }
    }

    /**
     * Returns null unless the file opens and is fresh enough to read. Every outcome except a
     * cancelled open sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader != null ) {
            try {
                // Taken before open, so age is measured from the time of the request. Example:
                // with maxAge 86400000 and timestamp 25 h earlier, age is 90000000, which gives
                // STALE. A timestamp in the future gives a negative age, which is stale unless
                // maxAge <= 0.
                long now = System.currentTimeMillis();
                // Throws FileNotFoundException for a missing file (NOT_FOUND) and other
                // IOExceptions for read failures (ERROR_LOADING); a cancel can also mark the
                // loader during the call.
                playlistLoader.open( this, filename );
                if ( ( !playlistLoader.isCancelled() ) && ( !playlistLoader.isFailed() ) ) {
                    long age = now - playlistLoader.timestamp;
                    // A non-positive max age accepts a playlist of any age
                    if ( ( maxAge <= 0 ) || ( ( age >= 0 ) && ( age <= maxAge ) ) ) {
                        // The loader is read only after the age check passes, so a stale file is
                        // never parsed.
                        playlist = playlistLoader.read( this );
                        setStatus( PlaylistStatus.FRESH );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                } else if ( !playlistLoader.isCancelled() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch ( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Reuses the playlistLoader field for the save helper, which is why onDestroy skips cancelling
     * it while SAVING; only success returns early, and every other path falls through to the error
     * report.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( ( playlist != null ) && ( filename != null ) && ( !"".equals( filename ) ) ) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here skips the ERROR_SAVING report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null);
    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction( BROADCAST_ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) broadcast.putExtra( EXTRA_FILENAME, filename );
        if ( playlistId != null ) broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        sendBroadcast( broadcast );
    }

}
