/*
 * IntentService that loads, expands and saves one shared static playlist on its worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL actions. Each step records progress through
 * updateStatus, which keeps the volatile status field and commits the same name under "STATUS" in
 * private shared preferences, so the static helpers readStatus, isLoading, isSaving and
 * isExpanding can query it from any context. Results go out as broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR carrying the status. CANCEL is
 * acted on in onStartCommand, and onHandleIntent checks the resulting flags once a step returns.
 * EXPAND and SAVE operate on currentPlaylist, so a successful LOAD or a setPlaylist call must come
 * first.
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

public class Audio230284_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance; it is replaced after a successful load or expand
   * and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set to true only by a CANCEL in onStartCommand, and no method of this class resets it.
   */
  private volatile boolean cancelRequested;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent,
   * which creates these objects, runs on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status; broadcastError and PLAYLIST_NOT_LOADED read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio230284_PlaylistManager()
  {
    super("Audio230284_PlaylistManager");
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null on cancel, failure, stale data, a missing file or an I/O error. Status is set for
   * each case except cancel reported by the loader, where it stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist playlist = null;
    // A new loader for each call, stored in the field so a CANCEL arriving during open can mark
    // this particular load cancelled.
    this.loader = new Playlist.PlaylistLoader();
    PlaylistStatus errorStatus;
    if (this.loader != null)
    {
      try
      {
        // Captured before open, so the age is measured from before the file was read.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if (this.loader.isFailed())
          updateStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
          return playlist;
        // Example: a timestamp 1000 ms before now with the default maxAge of 86400000 gives an age
        // of 1000, which is in range, so the playlist is read and the status is FRESH. A timestamp
        // in the future gives a negative age, which is STALE when maxAge is positive.
        long age = now - this.loader.timestamp;
        // a non-positive max age accepts a playlist of any age
        if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
        {
          Playlist loaded = this.loader.read(this);
          updateStatus(PlaylistStatus.FRESH);
          return loaded;
        }
        updateStatus(PlaylistStatus.STALE);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // Caught before IOException because it is a subclass; NOT_FOUND separates a missing file
        // from a read failure.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the two catch blocks; every other path has already returned.
      updateStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the name committed by updateStatus and returns UNKNOWN if no status was ever written. A
   * stored string that is not a constant name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences == null) || (!preferences.contains("STATUS")))
      return defaultStatus;
    return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends at ERROR_SAVING with an ERROR broadcast.
   * Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename, and an IOException ends at
   * ERROR_SAVING with an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    updateStatus(PlaylistStatus.SAVING);
    // Replaces the field so onDestroy can see it; onDestroy does not cancel the loader while the
    // status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, filename);
      updateStatus(PlaylistStatus.SAVED);
      Intent savedIntent = new Intent();
      savedIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory("android.intent.category.DEFAULT");
      savedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(savedIntent);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so a readStatus from another component right after this returns
   * sees the new value; the write blocks the calling thread.
   */
  private void updateStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * STATUS is taken from the current status field, so callers set the error status first; filename
   * and playlist id are attached only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      errorIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    // EXPANDING also counts as saving.
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A running save is left to finish; a pending or running load is marked cancelled instead.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the IntentService worker thread, one queued intent at a time.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.action.LOAD".equals(action))
      {
        updateStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
        // The default max age is 86400000 ms, that is 24 hours.
        long maxAge = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // Any of the three cancel signals yields CANCELLED_LOADING, even if a playlist was already
        // read.
        if ((this.cancelRequested) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          updateStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers calling getPlaylist get the new playlist; the
            // status stays FRESH.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(loadedIntent);
          }
          return;
        }
        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the shared playlist; a setPlaylist call during expansion does not affect
        // this run.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          // Each resource id defaults to 0, which is not a valid id, so getStringArray throws
          // Resources.NotFoundException when an extra is missing.
          int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // "".equals(null) is false, so a null filename passes this test; savePlaylist then
          // rejects it with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expanded = null;
          // A CANCEL that arrived before this point skips building altogether.
          if (this.cancelRequested)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Published to the field before expanding so a CANCEL can reach it while expand
              // runs.
              this.expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.description = source.description;
                this.expander.category = source.category;
                this.expander.author = source.author;
                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander wins over a built result, and the shared playlist is left
          // unchanged.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The shared playlist is replaced before the broadcast, as in LOAD.
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            // The save runs after the EXPANDED broadcast and moves the status on to SAVING, then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expanded, filename);
          }
          else
          {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // No current playlist: the ERROR broadcast carries neither a filename nor an id.
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.action.SAVE".equals(action))
      {
        updateStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a missing filename leads savePlaylist to report ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here on the main thread, so the cancel reaches work already running rather than
    // waiting behind it in the queue; the intent still goes to super and later reaches
    // onHandleIntent, where it does nothing.
    if ((intent != null) && ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
