/*
 * Runs playlist load, expand and save work on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome to receivers as a broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * readStatus helpers let other components poll progress without binding to the service. The
 * playlist produced by a load or expand is kept in a static field shared across service instances,
 * and expand and save then read it, so a load must succeed before either has anything to work on.
 * A cancel intent is caught in onStartCommand on the main thread, where it flags the running
 * loader or expander and stops the service.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230305_PlaylistManager extends IntentService {

    /**
     * LOAD, EXPAND and SAVE are queued to onHandleIntent, while CANCEL is acted on in
     * onStartCommand before it is queued.
     */
    static final String          ACTION_LOAD  = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.action.LOAD";
    static final String        ACTION_EXPAND  = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.action.EXPAND";
    static final String          ACTION_SAVE  = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.action.SAVE";
    static final String        ACTION_CANCEL  = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.action.CANCEL";

    /**
     * MAX_AGE is read as a long in milliseconds; the four RES_ID extras are read as int
     * string-array resource ids.
     */
    static final String              EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String              EXTRA_FILENAME          = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    static final String              EXTRA_FILES_RES_ID      = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    static final String              EXTRA_TITLES_RES_ID     = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    static final String              EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String              EXTRA_TRACK_TYPES_RES_ID  = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String        EXTRA_PLAYLIST_ID       = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";

    static final String          EXTRA_SAVE_AFTER_EXPANDING  = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Each outcome broadcast is sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the status
     * name under EXTRA_STATUS.
     */
    static final String          BROADCAST_PLAYLIST_LOADED     = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String          BROADCAST_PLAYLIST_NOT_LOADED     = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String          BROADCAST_PLAYLIST_EXPANDED   = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String          BROADCAST_PLAYLIST_SAVED      = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String          BROADCAST_ERROR                = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.ERROR";
    static final String          EXTRA_STATUS                   = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

    /**
     * The preferences file holds the last status under PREF_STATUS as an enum constant name,
     * written by setStatus and read by readStatus.
     */
    private static final String  PREFS_NAME       = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager";
    private static final String  PREF_STATUS      = "STATUS";

    /**
     * Set by a cancel intent on the main thread and read by the worker thread, hence volatile;
     * once set it stays true for the life of this service instance.
     */
    private volatile boolean         cancelled = false;

    /**
     * In-memory copy of the last status; onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus  status    = PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded or expanded playlist outlives the service instance that produced it and
     * can be read through the accessors.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist()                                { return currentPlaylist;             }
    static void setCurrentPlaylist( Playlist playlist )                 { currentPlaylist = playlist;         }

    /**
     * Most recent loader and expander, kept so onStartCommand and onDestroy can cancel whichever
     * is at work on the worker thread.
     */
    private volatile Playlist.PlaylistLoader  loader   = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /*  ==========  Constructor  ==================================================================================  */

    public Audio230305_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super( "Audio230305_PlaylistManager" );
    }

    /*  ==========  Methods, private  ==============================================================================  */

    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs ) {

        // Opens the file, then reads it only if its timestamp is within maxAgeMilliSecs; otherwise
        // it returns null with status STALE, NOT_FOUND or ERROR_LOADING.
        Playlist  playlist = null;

        loader = new Playlist.PlaylistLoader();

        if ( null != loader ) {

            try {

                // The time is taken before open, so the time spent opening does not count toward
                // the file's age.
                long  timeNow = System.currentTimeMillis();
                loader.open( this, filename );

                // On a cancelled or failed load the playlist stays null. A failed load sets
                // ERROR_LOADING; on a cancelled load the status is left as the caller set it.
                if ( ! loader.isCancelled()  &&  ! loader.isFailed() ) {

                    long fileAgeMilliSecs = ( timeNow - loader.timestamp );

                    // A maxAgeMilliSecs of zero or less turns the age check off. Otherwise a
                    // timestamp in the future (negative age) or one older than the limit is stale:
                    // with the default 86,400,000 and a file written 25 hours ago, the age is
                    // 90,000,000, so the file is skipped without being read.
                    if( 0 < maxAgeMilliSecs  &&  ( 0> fileAgeMilliSecs  ||  fileAgeMilliSecs > maxAgeMilliSecs ) ) {

                        playlist = null;

                        setStatus( PlaylistStatus.STALE );
                    }
                    else {

                        playlist = loader.read( this );

                        setStatus( PlaylistStatus.FRESH );
                    }
                }
                else if ( loader.isFailed() ) {

                    setStatus( PlaylistStatus.ERROR_LOADING );
                }

            } catch ( FileNotFoundException ex ) {

                // onHandleIntent then sends PLAYLIST_NOT_LOADED carrying this NOT_FOUND status.
                playlist = null;

                setStatus( PlaylistStatus.NOT_FOUND );

            } catch ( IOException ex ) {

                ex.printStackTrace();

                playlist = null;

                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success gives SAVED and PLAYLIST_SAVED;
     * a null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename ) {

        if( null != playlist  &&  null != filename  &&  ! "".equals( filename ) ) {

            setStatus( PlaylistStatus.SAVING );

            // The loader field is replaced by one wrapping this playlist, so a later cancel or
            // onDestroy looks at this save instead of the earlier load.
            loader = new Playlist.PlaylistLoader( playlist );

            if ( null == loader ) {

                return;
            }

            try {

                loader.save( this, filename );

                setStatus( PlaylistStatus.SAVED );

                // Notify receivers

                Intent savedIntent = new Intent();
                savedIntent.setAction( BROADCAST_PLAYLIST_SAVED );
                savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                savedIntent.putExtra( EXTRA_FILENAME, filename );
                sendBroadcast(savedIntent);

                // Returning here keeps the success path from reaching the error reporting below.
                return;

            } catch ( IOException e ) {

                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );

        return;
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus from another component right after sees the new value.
     */
    private void setStatus( PlaylistStatus newStatus ) {

        status = newStatus;

        SharedPreferences sharedPref = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );

        if ( null != sharedPref ) {

            SharedPreferences.Editor prefsEditor = sharedPref.edit();

            if ( null != prefsEditor ) {

                prefsEditor.putString( PREF_STATUS, newStatus.name() );
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name plus whichever of filename and playlist id are non-null;
     * callers set the failure status first, because it is read from the field.
     */
    private void broadcastError( String filename, String playlistId ) {

        Intent errorIntent = new Intent();

        errorIntent.setAction( BROADCAST_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( EXTRA_STATUS, status.name() );

        if( null != filename ) {

            errorIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if( null != playlistId ) {

            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        sendBroadcast( errorIntent );
    }

    /**
     * Reads the persisted status, so it reflects the last setStatus of any instance, even after
     * the service is gone.
     */
    static boolean isExpanding( ContextWrapper context ) { return PlaylistStatus.EXPANDING == readStatus( context ); }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading( ContextWrapper context ) {

        PlaylistStatus stat = readStatus( context );
        return ( PlaylistStatus.LOADING == stat  ||  PlaylistStatus.EXPANDING == stat );
    }

    /**
     * EXPANDING counts as saving too, since an expand may end in a save.
     */
    static boolean isSaving( ContextWrapper context ) {

        PlaylistStatus stat = readStatus( context );
        return ( PlaylistStatus.SAVING == stat  ||  PlaylistStatus.EXPANDING == stat );
    }

    /**
     * Falls back to UNKNOWN when no status has been stored; a stored value must be an exact
     * PlaylistStatus constant name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = context.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );

        if ( null != sharedPref ) {

            if ( sharedPref.contains( PREF_STATUS ) ) {

                status = PlaylistStatus.valueOf( sharedPref.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
            }
        }

        return status;
    }

    /*  ==========  Methods, overridden  ===========================================================================  */

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A pending or running loader is marked cancelled unless the status is SAVING, so stopping
        // the service does not cancel a save that is under way.
        if ( PlaylistStatus.SAVING != status  &&  null != loader  &&  ( loader.isPending() || loader.isRunning() ) ) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if ( null != expander  &&  ( expander.isPending() || expander.isRunning() ) ) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {

        // Runs on the worker thread, one intent at a time; each branch sets an in-progress status
        // first and ends with either a success broadcast or an error broadcast.
        if( null != intent ) {

            final String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) ) {

                Playlist playlist = null;

                // LOADING is stored before the filename is checked, so pollers see the work start
                // even when the filename is then rejected.
                setStatus( PlaylistStatus.LOADING );

                String filename = intent.getStringExtra( EXTRA_FILENAME );
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long maxAgeMilliSecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );

                if ( null == filename  ||  "".equals( filename ) ) {

                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else {

                    playlist = loadPlaylist( filename, maxAgeMilliSecs );

                    // Cancellation wins over any result: the flag, the loader, or an expander left
                    // from an earlier expand in this instance all count, and the loaded playlist
                    // is then dropped without being published.
                    if ( cancelled  ||  ( null != loader  &&  loader.isCancelled() )  ||  ( null != expander  &&  expander.isCancelled() ) ) {

                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else {

                        // A null playlist here means stale, missing, failed or cancelled by the
                        // loader; receivers tell these apart by EXTRA_STATUS.
                        if ( null == playlist ) {

                            // Playlist could not be loaded: Notify receivers

                            Intent notLoadedIntent = new Intent();

                            notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast( notLoadedIntent );
                        }
                        else {

                            // Published before the broadcast so that receivers can fetch it with
                            // getCurrentPlaylist.
                            setCurrentPlaylist( playlist );

                            // Notify receivers

                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast( loadedIntent );
                        }
                        return;
                    }
                }
            }
            else if ( ACTION_EXPAND.equals( action ) ) {

                setStatus( PlaylistStatus.EXPANDING );

                // Expands whatever playlist is current, so a load must have succeeded earlier in
                // the process.
                Playlist compactPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if( null == compactPlaylist ) {

                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, null );
                }
                else {

                    playlistId = compactPlaylist.id;

                    // All four ids default to 0. Callers must supply each one as a valid
                    // string-array id, because getStringArray throws Resources.NotFoundException
                    // for an id with no resource.
                    int filesResId        = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId       = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId   = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving needs the flag set and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                    // A cancel that arrived before the expand began ends the intent here, before
                    // the resources are read.
                    if ( cancelled ) {

                        expandedPlaylist = null;

                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, compactPlaylist.id );
                        return;
                    }
                    else {

                        Resources resources = getResources();

                        if ( null != resources ) {

                            expander = new Playlist.PlaylistExpander( compactPlaylist.id, compactPlaylist.name );

                            if( null != expander ) {

                                String[] filesStr        = resources.getStringArray( filesResId );
                                String[] titlesStr       = resources.getStringArray( titlesResId );
                                String[] descriptionsStr = resources.getStringArray( descriptionsResId );
                                String[] trackTypesStr   = resources.getStringArray( trackTypesResId );

                                // Source and category are carried over from the compact playlist;
                                // id and name went in through the constructor.
                                expander.source = compactPlaylist.source;
                                expander.category = compactPlaylist.category;

                                expandedPlaylist = expander.expand( filesStr, titlesStr, descriptionsStr, trackTypesStr ).build();
                            }
                            else {

                                expandedPlaylist = null;
                            }
                        }
                    }

                    // Check for cancellation because the above call could have been interrupted!

                    if ( null != expander  &&  expander.isCancelled() ) {

                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else {

                        if ( null == expandedPlaylist ) {

                            setStatus( PlaylistStatus.ERROR_EXPANDING );
                            broadcastError( null, playlistId );
                        }
                        else {

                            // The status becomes EXPANDED and the current playlist is replaced
                            // before any save, so a failed save leaves the expanded playlist in
                            // place with status ERROR_SAVING.
                            setStatus( PlaylistStatus.EXPANDED );

                            if( null != expandedPlaylist ) {

                                setCurrentPlaylist( expandedPlaylist );

                                // Notify receivers

                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                                expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                                expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                                sendBroadcast( expandedIntent );
                            }

                            if ( saveAfterExpanding ) {

                                savePlaylist( expandedPlaylist, filename );
                            }
                        }
                    }
                }
                return;
            }
            else if ( ACTION_SAVE.equals( action ) ) {

                // SAVING is set here and again inside savePlaylist; a null current playlist or an
                // empty filename ends in ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );

                String filename = intent.getStringExtra( EXTRA_FILENAME );

                savePlaylist( getCurrentPlaylist(), filename );
            }
            else if ( ACTION_CANCEL.equals( action ) ) {
                // Cancellation is handled in onStartCommand()
            }
        }

        return;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {

        // Runs on the main thread before the intent is queued, so a cancel reaches the loader and
        // expander while onHandleIntent is still busy with earlier work; the cancel intent is
        // still passed on to onHandleIntent, which ignores it.
        if ( null != intent ) {

            if ( ACTION_CANCEL.equals( intent.getAction() ) ) {

                cancelled = true;

                if( null != loader ) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if( null != expander ) {

                    expander.cancel();
                }

                // stopSelf asks for the service to be destroyed, which runs onDestroy and its own
                // cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }
}
