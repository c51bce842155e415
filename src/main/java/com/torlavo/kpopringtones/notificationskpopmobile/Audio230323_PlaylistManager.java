/*
 * Loads, expands and saves a playlist on the IntentService worker thread, handling one intent at a
 * time. Progress is kept as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static isLoading, isSaving and
 * isExpanding helpers. Results are shared through the static currentPlaylist. LOAD reads a file
 * into it, EXPAND builds a replacement from its id and name plus four string-array resources, and
 * SAVE writes it to a named file. Each outcome is announced by a default-category broadcast
 * carrying filename, playlist id or status extras. A CANCEL intent is caught in onStartCommand,
 * which flags the service and marks the active loader or expander cancelled for the worker to
 * notice.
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

public class Audio230323_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent, hence
     * volatile. Nothing shown clears it, so once set it holds for the rest of this service
     * instance.
     */
    private volatile boolean cancelRequested;

    /**
     * In-memory copy of the last status passed to updateStatus. broadcastError and the not-loaded
     * broadcast copy its name into EXTRA_STATUS, so the status must be updated before those
     * broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    //------------------------------------------------------------------------------
    // PRIVATE CONSTANTS

    	// intent actions
    private static final String ACTION_CANCEL =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND =
	    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
        "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE =
	    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.action.SAVE";

	/**
	 * Preferences file holding a single key, the status name. Both the instance method
	 * updateStatus and the static loadStatus use it, so any component with a context can read the
	 * status without binding to the service.
	 */
	private static final String SHARED_PREF_NAME =
													"com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager";
	private static final String SHARED_PREF_KEY_CURRENT_PLAYLIST_STATUS = "STATUS";

													// BROADCAST CONSTANTS

	public static final String BROADCAST_ERROR =
	    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
	    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
	    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
	    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
	    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// INTENT EXTRAS

	public static final String EXTRA_BASE = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.";
	/**
	 * The four resource-id extras name string-array resources that EXPAND reads. A missing extra
	 * defaults to 0, which is never a valid resource id, so getStringArray then throws
	 * Resources.NotFoundException.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	/**
	 * Read only by LOAD, which defaults it to one day. Zero or a negative value turns the
	 * staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    					// STATIC VARIABLES

    private static Playlist currentPlaylist;


    //==============================================================================
    // CONSTRUCTOR(S)

    public Audio230323_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio230323_PlaylistManager");
    }


    //------------------------------------------------------------------------------
    // CLASS-SPECIFIC OPERATIONS

    static Playlist getCurrentPlaylist() {
        // Read by other components without locking while the worker thread may replace it. Only
        // successful LOAD and EXPAND write it.
        return Audio230323_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or reports an error.
     * Stale, missing, unreadable and an error reported by open are recorded in the status. A
     * cancel reported by open leaves the caller's status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus loadError = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                boolean goAhead = true;
                boolean stale = false;
                final long timeNow = System.currentTimeMillis();

                // open supplies the timestamp used below, and may leave the loader marked
                // cancelled or failed instead of throwing.
                playlistLoader.open(this,filename);
                // A failed open records ERROR_LOADING and skips the read. A cancelled open skips
                // it without touching the status.
                goAhead = !(playlistLoader.isCancelled() || playlistLoader.isFailed());
                if (playlistLoader.isFailed()) {
                    loadError = PlaylistStatus.ERROR_LOADING;
                }
                if (goAhead) {
                    // Example: with maxAgeMillisecs 86,400,000 and a file saved 90,000,000 ms ago,
                    // the age exceeds the limit, so the file is stale. A timestamp in the future
                    // gives a negative age and is also treated as stale.
                    final long ageMillisecs = (timeNow - playlistLoader.timestamp);

                    // a non-positive maximum age means the saved playlist never goes stale
                    stale =
						(maxAgeMillisecs > 0)
						&& ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs));
                    if (stale) {
                        // STALE is written at once and loadError stays null, so nothing below
                        // overwrites it and the method returns null.
                        updateStatus(PlaylistStatus.STALE);
                        goAhead = false;
                    }
                }

                if (goAhead) {
                    // FRESH is set only after read returns. An IOException during the read
                    // goes to ERROR_LOADING instead.
                    playlist = playlistLoader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // This catch has to stay before the IOException catch, because
                // FileNotFoundException is a subclass of IOException and would otherwise be
                // reported as ERROR_LOADING.
                loadError = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                loadError = PlaylistStatus.ERROR_LOADING;
            }

            // Every pending error is written here, whether it came from a failed open or from an
            // exception.
            if (loadError != null) {
                updateStatus(loadError);
            }
        }

        return playlist;
    }

    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when the preferences file or the key is absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREF_KEY_CURRENT_PLAYLIST_STATUS)) {
                String statusString =
                    sharedPreferences.
                    getString(SHARED_PREF_KEY_CURRENT_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored string no longer matches
                // an enum constant name.
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Replaces the shared playlist for every component. The worker calls it before sending the
        // LOADED and EXPANDED broadcasts.
        Audio230323_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist,String filename) {
        // A null playlist, or a null or empty filename, skips the write and goes straight to
        // ERROR_SAVING and an error broadcast.
        boolean isSaveError = (playlist == null) || (filename == null) || "".equals(filename);
        if (!isSaveError) {
            // SAVING is written before the write starts, so that pollers see isSaving return true
            // while it runs.
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field. Because the status is SAVING at this point,
            // onDestroy leaves this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this,filename);
                    // SAVED is recorded before the broadcast, so receivers that query the status
                    // see the final value.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedIntent = new Intent();
                    playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedIntent.putExtra(EXTRA_FILENAME,filename);
                    sendBroadcast(playlistSavedIntent);
                } catch (IOException e) {
                    isSaveError = true;
                    e.printStackTrace();
                }
            }
        }
        if (isSaveError) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here. broadcastError leaves out null extras instead of
            // sending them.
            broadcastError(filename,null);
        }
    }

    // remembers the status and persists it so other components can query it
    private void updateStatus(PlaylistStatus status) {
        // The field is set first, so in-process readers see the new value even if the preferences
        // cannot be written.
        this.status = status;
        SharedPreferences sharedPreferences =
            getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_CURRENT_PLAYLIST_STATUS, status.name());
                // commit writes synchronously and blocks the worker until the value is stored, so
                // a loadStatus call made after this returns reads the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename,String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever updateStatus last set, so callers set the error status first and call
        // this afterwards.
        broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Only EXPANDING counts here. A plain LOADING status returns false.
        return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        // EXPANDING also counts as loading, so pollers treat an expand like a load.
        return
						(status == PlaylistStatus.LOADING)
						|| (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand may finish with a save when
        // saveAfterExpanding is set.
        return
						(status == PlaylistStatus.SAVING)
						|| (status == PlaylistStatus.EXPANDING);
    }

    //------------------------------------------------------------------------------
    // ANDROID IMPLEMENTATION

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled unless a save is in progress, which lets a save run to
        // completion. The loader is cancelled by setting its state directly, while the expander is
        // cancelled through cancel(). Both are cancelled only while running or pending.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() ||
						playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null) &&
						(playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The LOAD outcome is one of three broadcasts: LOADED with the filename, NOT_LOADED
            // with the status that loadPlaylist recorded (such as STALE or NOT_FOUND), or an error
            // broadcast for a cancel or a missing filename.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is widened
                // to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,1000 * 60 * 60 * 24); // 1 day
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename,maxAgeMillisecs);
                    // The cancel check comes before the result check. A playlist that was read but
                    // then cancelled is discarded, and currentPlaylist stays unchanged.
                    final boolean cancelled =
							cancelRequested ||
							((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled());
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new one.
                            setCurrentPlaylist(loadedPlaylist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME,filename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME,filename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist newPlaylist = null;
                // Copied into a local so that a concurrent setCurrentPlaylist cannot change the
                // input partway through.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;

                    final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still allows saving after
                    // the expand. savePlaylist then rejects it and records ERROR_SAVING.
                    final boolean saveAfterExpanding =
							(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

                    // A cancel that arrives before expansion starts returns right away and skips
                    // the result handling below.
                    final boolean cancelNow = cancelRequested;
                    Playlist outputPlaylist = null;
                    if (cancelNow) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null,inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                new Playlist.PlaylistExpander(inputPlaylist.id,inputPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
									resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
									resources.getStringArray(trackTypesResId);
                                // expand takes the four resource arrays and build produces a new
                                // playlist that keeps the input's id and name.
                                outputPlaylist =
                                    playlistExpander
                                    .expand(files,titles,descriptions,trackTypes)
                                    .build();
                            }
                        }
                    }
                    // A cancel during expansion discards any output that was built, and the
                    // current playlist is kept.
                    final boolean cancelledAfterExpanding =
						(playlistExpander != null) && playlistExpander.isCancelled();

                    if (cancelledAfterExpanding) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String)null,playlistId);
                    } else if (outputPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        newPlaylist = outputPlaylist;
                        if (newPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers read the
                            // expanded one.
                            setCurrentPlaylist(newPlaylist);
                            playlistExpandedIntent.
                                putExtra(EXTRA_PLAYLIST_ID,newPlaylist.id);
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist,filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String)null,playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries no filename and no id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null,(String)null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again for valid input, or replaces it with
                // ERROR_SAVING when the playlist or filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a busy worker instead of waiting behind the current intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which runs its own cancel checks as
                // well.
                stopSelf();
            }
        }

        // The superclass queues every intent, including CANCEL, which onHandleIntent then ignores.
        return super.onStartCommand(intent,flags,startId);
    }


    //==============================================================================
    // VARIABLES

    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * A new loader is created for each load and save. It is read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

}
