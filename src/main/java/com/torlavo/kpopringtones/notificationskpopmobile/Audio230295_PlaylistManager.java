/*
 * Runs each LOAD, EXPAND and SAVE request on the IntentService worker thread, chosen by action
 * string in onHandleIntent, while CANCEL is caught earlier in onStartCommand on the main thread so
 * it can flag work already under way. Every status change goes through setStatus, which also
 * writes the status name to private shared preferences, so the static readStatus and is* checks
 * can answer from any ContextWrapper without a service instance. The loaded or expanded Playlist
 * lives in a static field shared through getCurrentPlaylist and setCurrentPlaylist. EXPAND and
 * SAVE act on that field, so a successful LOAD or a setCurrentPlaylist must come first. Outcomes
 * are reported as broadcasts in the default category, with filename, status or playlist id extras.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistExpander;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistLoader;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background IntentService that loads, expands and saves Playlists and
 * broadcasts the outcome of each operation.
 */

public class Audio230295_PlaylistManager extends IntentService {

    /**
     * A reference to the current Playlist.
     */
    static private Playlist currentPlaylist= null;

    /**
     * A reference to the Loader used for asynchronous operations or null.
     */
    volatile private PlaylistLoader loader= null;

    /**
     * A reference to the Expander used for asynchronous operations or null.
     */
    volatile private PlaylistExpander expander= null;

    /**
     * Whether the user has cancelled the operations.
     */
    volatile private boolean cancelled= false;

    /**
     * The status of the PlaylistManager.
     */
    volatile private PlaylistStatus status= PlaylistStatus.UNKNOWN;

    /**
     *	Constructs through the superclass
     */
    public Audio230295_PlaylistManager() {
        // IntentService uses this name for its single worker thread, and onHandleIntent handles
        // queued intents on it one at a time, in arrival order.
        super("Audio230295_PlaylistManager");
    }

    /**
     * Returns a reference to the current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Holds what the last successful LOAD or EXPAND stored, or what setCurrentPlaylist set. It
        // stays null until one of these happens and is shared by every instance in the process.
        return currentPlaylist;
    }

    /**
     * Loads a Playlist from the given file. Returns null if it is missing,
     * too old or could not be read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        // Kept in the field rather than a local so that onStartCommand and onDestroy, on the main
        // thread, can mark this load cancelled while it runs.
        loader= new PlaylistLoader();
        if(loader == null)
            return null;

        Playlist result= null;

        try {

            // Taken before open, so time spent opening the file does not add to the playlist's
            // age.
            final long beforeLoading= System.currentTimeMillis();

            loader.open(this, filename);

            // A cancelled or failed load returns null here; only a failure changes the status.
            if(loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.isFailed())
                return result;

            // Age is how far the loader's timestamp lies before this load. For example,
            // beforeLoading 10,000 and timestamp 4,000 give 6,000 ms, which is STALE when
            // maxAgeMillisecs is 5,000.
            final long ageMillisecs= (beforeLoading - loader.timestamp);
            // A zero or negative limit turns the age check off, so a file of any age is read.
            if(maxAgeMillisecs > 0) {
                // A negative age, from a timestamp later than the load began, is rejected like an
                // expired one.
                if((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            result= loader.read(this);

            setStatus(PlaylistStatus.FRESH);

        } catch(final FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for a missing file to get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the last stored status of the manager.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        final PlaylistStatus defaultStatus= PlaylistStatus.UNKNOWN;
        PlaylistStatus status= defaultStatus;
        // Uses the same preference file and STATUS key that setStatus writes. Returns UNKNOWN when
        // nothing has been stored yet.
        final SharedPreferences sharedPref= context.getSharedPreferences(
           "com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPref != null) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            if(sharedPref.contains("STATUS"))
                status= PlaylistStatus.valueOf(sharedPref.getString("STATUS", defaultStatus.name()));
        }
        return status;
    }

    /**
     * Sets a reference to a new, current Playlist.
     * @param playlist The Playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Also the way to supply the playlist that a later EXPAND or SAVE request works on.
        currentPlaylist= playlist;
    }

    /**
     * Saves the given Playlist to the given file.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING, before
        // any loader is created.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the loader alone, so a running write is not
        // marked cancelled.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any loader kept from an earlier load, so a CANCEL during the save reaches this
        // one.
        loader= new PlaylistLoader(playlist);
        if(loader == null)
            return;

        try {

            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent intent= new Intent();
            intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);

        } catch(final IOException ioe) {

            // Any IOException from save ends as ERROR_SAVING plus an error broadcast carrying the
            // filename.
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status of the manager and stores it in the shared preferences.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The in-memory copy feeds the STATUS extra of broadcasts. The stored copy below is what
        // readStatus and the is* checks see.
        status= newStatus;
        final SharedPreferences sharedPref= this.getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPref != null) {
            final SharedPreferences.Editor editor= sharedPref.edit();
            if(editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus made after this call returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error involving the Playlist.
     * @param filename The filename, if it was involved in the error, or else null.
     * @param playlistId The ID of the Playlist, if it was involved in the error, or else null.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent= new Intent();
        intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so callers set the failing status first,
        // as every call in this class does.
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * Whether the stored status is EXPANDING.
     * @param context The context.
     * @return True for yes, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status= PlaylistStatus.EXPANDING;
        return(readStatus(context) == status);
    }

    /**
     * Whether the stored status is LOADING or EXPANDING.
     * @param context The context.
     * @return True for yes, false otherwise.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus s= readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so both return true during
        // an expansion.
        return((s == PlaylistStatus.LOADING) ||
                (s == PlaylistStatus.EXPANDING));
    }

    /**
     * Whether the stored status is SAVING or EXPANDING.
     * @param context The context.
     * @return True for yes, false otherwise.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus s= readStatus(context);
        return((s == PlaylistStatus.SAVING) ||
               (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is marked cancelled when the service is destroyed, unless a save is
        // in progress.
        if((status != PlaylistStatus.SAVING) &&
             (loader != null) &&
             (loader.isRunning() || loader.isPending())) {
            loader.state= LoaderState.CANCELLED;
        }
        if((expander != null) &&
             (expander.isRunning() || expander.isPending())) {
            // onHandleIntent checks isCancelled once expand returns and then reports
            // CANCELLED_EXPANDING.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if(intent == null)
            return;

        final String action= intent.getAction();

        if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.action.LOAD".equals(action)) {

            // Set before any check, so isLoading is true for the whole request, including the
            // early error return.
            setStatus(PlaylistStatus.LOADING);

            final String filename= intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
            // A missing max age defaults to 86400000 ms, which is 24 hours. Pass zero or less to
            // accept any age.
            final long ageMillisecs= intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                       86400000L);
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist= loadPlaylist(filename, ageMillisecs);

            // Checked after loading because a CANCEL can arrive while loadPlaylist runs. The
            // expander test also catches one left cancelled by an earlier EXPAND in this instance.
            if(cancelled ||
               ( (loader != null) && loader.isCancelled() ) ||
               ( (expander != null) && expander.isCancelled() )) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if(playlist != null) {

                if(playlist != null) {

                    final Intent broadcastIntent= new Intent();
                    broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                    // gets the new playlist.
                    currentPlaylist= playlist;

                    broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }

            } else {

                // This action differs from the ERROR one used for cancellation, so receivers can
                // tell a cancelled load from one that found nothing usable.
                final Intent broadcastIntent= new Intent();
                broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS is the one left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
            }

        } else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Read once into a local, so a setCurrentPlaylist from another thread cannot swap the
            // playlist midway through the expansion.
            final Playlist currentPlaylistCopy= currentPlaylist;

            String originalPlaylistId= null;

            Playlist playlist= null;

            if(currentPlaylistCopy != null) {

                originalPlaylistId= currentPlaylistCopy.id;

                // A missing id arrives as 0, which is never a valid resource id, so getStringArray
                // below throws Resources.NotFoundException for it.
                final int filesResId= intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId= intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId= intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId= intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename= intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");

                // An empty filename turns saving off. A null one can still request a save, and
                // savePlaylist then fails with ERROR_SAVING.
                final boolean saveAfterExpanding= ( ("".equals(filename)) ? false :
                             intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );

                // A CANCEL already received by this instance stops the expansion before any
                // resources are read.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistCopy.id);
                    return;
                } else if(currentPlaylistCopy != null) {

                    final Resources resources= getResources();
                    if(resources != null) {

                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander= new PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.name);
                        if(expander != null) {

                            final String[] autoFilenames= resources.getStringArray(filesResId);
                            final String[] autoTitles= resources.getStringArray(titlesResId);
                            final String[] autoDescriptions= resources.getStringArray(descriptionsResId);
                            final String[] autoTrackTypes= resources.getStringArray(trackTypesResId);

                            // The expander takes its id, name, description, source and category
                            // from the current playlist; the four string arrays go to expand.
                            expander.description= currentPlaylistCopy.description;
                            expander.source= currentPlaylistCopy.source;
                            expander.category= currentPlaylistCopy.category;

                            playlist= expander.expand( autoFilenames, autoTitles, autoDescriptions, autoTrackTypes).build();
                        }
                    }
                }

                // The expander may remain from an earlier request
                if((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if(playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    if(playlist != null) {

                        final Intent broadcastIntent= new Intent();
                        broadcastIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers reading getCurrentPlaylist
                        // see the expanded playlist under the id sent below.
                        currentPlaylist= playlist;

                        broadcastIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on this same worker thread, moving the status from EXPANDED
                    // through SAVING to SAVED or ERROR_SAVING, and sends its own broadcast.
                    if(saveAfterExpanding)
                        savePlaylist(playlist, filename);
                    return;
                }

            }

            // Reached when there was no current playlist, no resources or no result from expand.
            // originalPlaylistId is null only in the first case.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);

        } else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.action.SAVE".equals(action)) {

            // SAVE writes whatever currentPlaylist holds now. If it holds nothing, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final String filename= intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);

        } else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
     * expander of the request onHandleIntent is still processing. The fields are volatile so the
     * worker thread sees these writes.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action= intent.getAction();
            if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230295.PlaylistManager.action.CANCEL".equals(action)) {
                // Never reset, so every later LOAD or EXPAND handled by this instance also ends as
                // cancelled.
                cancelled= true;
                if(loader != null)
                    loader.state= LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Super still queues the CANCEL intent, which onHandleIntent later receives and ignores.
        return super.onStartCommand(intent, flags, startId);
    }

}
