/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a broadcast. The working playlist is kept in a static
 * field that callers read and replace through the static accessors. Each step records a
 * PlaylistStatus twice: in a volatile field that feeds the STATUS extra of broadcasts, and in a
 * private SharedPreferences entry that other components poll through readStatus and the is*
 * helpers. A CANCEL intent is acted on in onStartCommand on the main thread, so it can flag a
 * loader or expander that is still running. Expanding reads string arrays by resource ids passed
 * as extras, and it can chain into a save.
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

public class Audio230340_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared by every instance of the service and by callers. In this class it is
     * replaced only after a successful load or expand, and it is read as the source for EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because it is assigned on the worker thread and flagged from the main thread in
     * onStartCommand and onDestroy. savePlaylist also reuses this field for the save operation, so
     * it does not always hold a load.
     */
    private volatile    Playlist.PlaylistLoader     loader;
    private volatile    Playlist.PlaylistExpander   expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays set for the rest of
     * this service instance.
     */
    private volatile    boolean cancelled;
    /**
     * Always holds the last value passed to writeStatus. The STATUS extra of broadcasts is taken
     * from here, not from preferences.
     */
    private volatile    PlaylistStatus               status = PlaylistStatus.UNKNOWN;

    public Audio230340_PlaylistManager()
    {
        super("Audio230340_PlaylistManager");
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio230340_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no STATUS has been written yet. writeStatus stores the value with
     * name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper parent_context_wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences status_shared_preferences = parent_context_wrapper.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager", Context.MODE_PRIVATE);
        if (status_shared_preferences != null)
            if (status_shared_preferences.contains("STATUS"))
                result = PlaylistStatus.valueOf(status_shared_preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper parent_context_wrapper)
    {
        return (readStatus(parent_context_wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper parent_context_wrapper)
    {
        PlaylistStatus playlist_status = readStatus(parent_context_wrapper);
        return ((playlist_status == PlaylistStatus.LOADING) || (playlist_status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper parent_context_wrapper)
    {
        PlaylistStatus playlist_status = readStatus(parent_context_wrapper);
        return ((playlist_status == PlaylistStatus.SAVING) || (playlist_status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio230340_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running load is flagged only when status is not SAVING, because during a save the
        // loader field holds the saving loader and that loader is left alone. A running expander
        // is cancelled in every case.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null))
            if ((this.loader.isPending()) || (this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        // CANCEL is handled here because onStartCommand runs on the main thread while
        // onHandleIntent may be busy with an earlier intent. The intent is still passed to super
        // and queued, and onHandleIntent simply returns for it.
        if ((intent != null) && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String intent_action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.action.LOAD".equals(intent_action))
            {
                this.writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // The default maximum age is 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms. The
                // int product fits below 2^31, and it is then widened to long.
                long max_age_millisec = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                // A null or empty filename skips loading altogether and ends below with
                // ERROR_LOADING and an error broadcast.
                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = this.loadPlaylist(filename, max_age_millisec);
                    // The result is discarded if CANCEL flagged the service, the loader, or an
                    // expander left over from an earlier EXPAND in this instance.
                    if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
                    {
                        // On success loadPlaylist has already written FRESH. On failure it has
                        // written STALE, NOT_FOUND or ERROR_LOADING, and that value becomes the
                        // STATUS extra below.
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist.
                                Audio230340_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcast_intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcast_intent);
                            }
                            return;
                        }
                        else
                        {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist wrote: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcast_intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
                            broadcast_intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcast_intent);
                            return;
                        }
                    }
                    else
                        this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
                }
                else
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                // Reached both for a cancelled load and for a missing filename. Each path has
                // written its status first, so the STATUS extra is correct.
                this.broadcastError(filename, null);
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.action.EXPAND".equals(intent_action))
            {
                this.writeStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current static playlist. If there is none, it
                // fails at once with ERROR_EXPANDING and an error broadcast that carries no id.
                Playlist current_playlist = Audio230340_PlaylistManager.currentPlaylist;
                Playlist playlist = null;
                String playlist_id = null;
                if (current_playlist != null)
                    playlist_id = current_playlist.id;
                else
                {
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                Resources resources = null;
                int files_array_id = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
                int titles_array_id = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptions_array_id = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int track_types_array_id = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
                // The save is requested only when the filename is not empty. A null filename still
                // passes this test, but savePlaylist then rejects it, writing ERROR_SAVING.
                boolean save_after_expanding = (!"".equals(filename)) ? intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                if (this.cancelled)
                {
                    this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, current_playlist.id);
                    return;
                }
                else if (current_playlist != null)
                {
                    resources = getResources();
                    if (resources != null)
                    {
                        // The new expander takes the current playlist's id, name and description.
                        // expand combines the four parallel string arrays, and build returns a new
                        // Playlist; the current one is not modified here.
                        this.expander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.name);
                        if (this.expander != null)
                        {
                            String[] file_urls = resources.getStringArray(files_array_id);
                            String[] titles = resources.getStringArray(titles_array_id);
                            String[] descriptions = resources.getStringArray(descriptions_array_id);
                            String[] track_types = resources.getStringArray(track_types_array_id);
                            this.expander.description = current_playlist.description;
                            playlist = expander.expand(file_urls, titles, descriptions, track_types).build();
                        }
                    }
                }
                // CANCEL may cancel the expander from the main thread while expand runs, so this
                // check comes before the result is used.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist_id);
                    return;
                }

                // After a successful expand the order is: write EXPANDED, replace the current
                // playlist, broadcast its id, then optionally save. The save moves the status on
                // to SAVING and then to SAVED or ERROR_SAVING.
                if (playlist != null)
                {
                    this.writeStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null)
                    {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio230340_PlaylistManager.setCurrentPlaylist(playlist);
                        broadcast_intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.sendBroadcast(broadcast_intent);
                    }
                    if (save_after_expanding)
                        this.savePlaylist(playlist, filename);
                }
                else
                {
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlist_id);
                }
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.action.SAVE".equals(intent_action))
            {
                this.writeStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment. If that playlist or the
                // filename is null, the result is ERROR_SAVING and an error broadcast.
                this.savePlaylist(Audio230340_PlaylistManager.currentPlaylist, intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"));
                return;
            }

            // Nothing is left to do, since onStartCommand has already flagged the cancel.
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.action.CANCEL".equals(intent_action))
                return;
        }
    }

    /**
     * Returns the loaded playlist, or null after writing the reason. The sequence is: open the
     * file, check for cancel or failure, check the age from the file's timestamp, then read the
     * contents. FRESH is written only after read succeeds.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisec)
    {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
        {
            try
            {
                // The clock is read before opening, so the age is measured from the moment loading
                // began.
                long current_time_millisec = System.currentTimeMillis();

                this.loader.open(this, filename);
                // Returns null after writing CANCELLED_LOADING or ERROR_LOADING; onHandleIntent
                // then reports that status.
                if ((this.loader.isCancelled()) || (this.loader.isFailed()))
                {
                    this.writeStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // A positive maximum age rejects files saved too long ago or with a timestamp in the future.
                long age_millisec = current_time_millisec - this.loader.timestamp;
                // Example: with the 86,400,000 ms default and a file saved 90,000,000 ms ago, the
                // age exceeds the maximum and the result is STALE. A maximum of zero or less turns
                // the age check off.
                if ((max_age_millisec > 0) && ((age_millisec < 0) || (age_millisec > max_age_millisec)))
                {
                    this.writeStatus(PlaylistStatus.STALE);
                    return null;
                }

                // If read throws an IOException, FRESH is never written; the handler below writes
                // ERROR_LOADING and null is returned.
                playlist = loader.read(this);
                this.writeStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException fnf_exception)
            {
                this.writeStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException io_exception)
            {
                io_exception.printStackTrace();
                this.writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with a loader that wraps the playlist, so a CANCEL during the save
     * sets its state. On success it writes SAVED and broadcasts PLAYLIST_SAVED with the filename.
     * A rejected argument or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            this.writeStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    this.writeStatus(PlaylistStatus.SAVED);
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(broadcast_intent);
                    return;
                }
                catch (IOException io_exception)
                {
                    io_exception.printStackTrace();
                }
            }
        }
        this.writeStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is updated first so broadcasts see the value at once. commit then writes the
     * preference synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void writeStatus(PlaylistStatus new_status)
    {
        this.status = new_status;
        SharedPreferences status_shared_preferences = this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager", Context.MODE_PRIVATE);
        if (status_shared_preferences != null)
        {
            SharedPreferences.Editor status_shared_preferences_editor = status_shared_preferences.edit();
            if (status_shared_preferences_editor != null)
            {
                status_shared_preferences_editor.putString("STATUS", new_status.name());
                status_shared_preferences_editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers must call writeStatus before this
     * method. The filename and the playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.ERROR");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast_intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
        if (playlist_id != null)
            broadcast_intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        this.sendBroadcast(broadcast_intent);
    }
}
