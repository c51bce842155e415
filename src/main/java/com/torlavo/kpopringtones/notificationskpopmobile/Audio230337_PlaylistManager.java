/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, reports each outcome with a broadcast, and records progress as a PlaylistStatus. A LOAD
 * reads a playlist file through a PlaylistLoader and keeps it only if it is fresh enough. An
 * EXPAND builds a fuller playlist from four string-array resources with a PlaylistExpander and can
 * then save it. A SAVE writes out the current playlist. Results go into the static
 * currentPlaylist, so EXPAND and SAVE act on whatever the last successful LOAD or EXPAND left
 * there. Status is mirrored into private SharedPreferences for the static query helpers, and
 * cancel requests reach the worker thread through volatile fields set on the main thread.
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

public class Audio230337_PlaylistManager extends IntentService {
    /**
     * Request actions; onHandleIntent matches LOAD, EXPAND and SAVE, while CANCEL only takes
     * effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also
     * carry the status name under EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and outcome broadcasts; EXTRA_FILENAME is used in both
     * directions.
     */
    private static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance and is visible in the same process through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * In-memory copy of the last value passed to setStatus; onDestroy and broadcastError read this
     * field rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Remember the loader and expander so that if it receives a cancel
    // command, we can tell them to stop.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // Remember if we've received a cancel request yet so that if it arrives
    // before the loader or expander is created, the loader or expander can
    // still check for it.
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio230337_PlaylistManager() {
        super("Audio230337_PlaylistManager");
    }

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
    
    /**
     * Returns UNKNOWN when no status has been written yet; the preference file name and the
     * "STATUS" key must match those in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = context.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ret = PlaylistStatus.valueOf(statusString);
        }
        
        return ret;
    }
    
    /**
     * Updates both the field and the stored value. commit() writes synchronously, so a readStatus
     * call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        
        SharedPreferences preferences = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // If we were in the middle of loading/expanding and are made to stop, then
        // request a stop.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } 
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            
            // IntentService handles queued intents one at a time on its worker thread, so a CANCEL
            // sent during a LOAD or EXPAND would reach onHandleIntent only after that work ended;
            // handling it here on the main thread lets it stop running work.
            if(ACTION_CANCEL.equals(action)) {
                // Set before touching loader or expander, so work that has not created them yet
                // still sees the request. Nothing in this class resets it, so it stays set for the
                // rest of this instance.
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy, which cancels again any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                
                // Get the file name parameter.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, which is one day, when the caller gives no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                
                // A missing or empty name fails at once with ERROR_LOADING, before any loader is
                // created.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Checked after loading, so CANCELLED_LOADING replaces whatever status
                // loadPlaylist set and any playlist it read is dropped.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if(playlist != null) {
                        
                        if(playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Update the current playlist.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist came back. The status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, tells receivers why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Works on the playlist left by an earlier LOAD, EXPAND or setCurrentPlaylist
                // call. If there is none, the request fails with ERROR_EXPANDING and no playlist
                // id.
                Playlist current = getCurrentPlaylist();
                if(current != null) {
                    // Get even if cancelled.
                	String playlistID = current.id;
                    Playlist playlist = null;
                    boolean save = false;
                	
                    if(!cancelled) {
                        Resources res = getResources();
                        if(res != null) {
                            // Stored in the field before expand() runs, so onStartCommand and
                            // onDestroy can cancel it part way through.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);
                            if(expander != null) {
                                // Get the resource ids of the string arrays.
                                int filesResId = 0;
                                int titlesResId = 0;
                                int descriptionsResId = 0;
                                int trackTypesResId = 0;
                                
                                // Check for parameters and if they exist, update them.
                                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
                                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
                                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
                                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
                                
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                
                                // Get the save parameters.
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // Saving needs a file name that is not empty and
                                // SAVE_AFTER_EXPANDING set to true; for example, name "list" with
                                // the flag left false gives save = false.
                                save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                                
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }
                    
                    // Check if we were cancelled.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if(playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            if(playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Update the current playlist.
                                currentPlaylist = playlist;
                                
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                sendBroadcast(broadcastIntent);
                            }
                            
                            // Save if requested.
                            if(save) {
                                String filename = intent.getStringExtra(EXTRA_FILENAME);
                                // savePlaylist moves the status on to SAVING and then to SAVED or
                                // ERROR_SAVING, and sends its own broadcast after the EXPANDED
                                // one.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if(ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so the status passes through SAVING even
                // when savePlaylist rejects its arguments and goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds, and a null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Returns a playlist only when the file opens, is neither cancelled nor failed, and is fresh
     * enough. The status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays unchanged when
     * open() reports cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Keep the loader in a field so that a cancel request can stop it.
        Playlist ret = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if(loader != null) {
            try {
                // Taken before open(), so the age is measured from the moment loading began.
                long current = System.currentTimeMillis();
                
                loader.open(this, filename);
                
                if(!loader.isCancelled() && !loader.isFailed()) {
                    // Check the age.
                    long age = current - loader.timestamp;
                    // A maxAgeMillis of zero or less turns the age check off. Otherwise the age
                    // must lie in 0..maxAgeMillis: with the one-day default, a file stamped two
                    // hours earlier (age 7,200,000) is read, one stamped 25 hours earlier
                    // (90,000,000) is STALE, and a future timestamp gives a negative age and is
                    // STALE too.
                    if(maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        // Only allow loading for fresh playlists.
                        ret = loader.read(this);
                        // The status becomes FRESH even when read() returns null.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return ret;
    }
    
    /**
     * Reports SAVED with a PLAYLIST_SAVED broadcast only when save() returns normally. A null
     * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the loader field, so a CANCEL sent during the save reaches this loader.
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
                
                // Returns early, so the error path below runs only on failure.
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Attaches the current in-memory status so receivers can tell which stage failed. The file
     * name and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }
}
