/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast. Every step records a PlaylistStatus
 * twice: in a volatile field, and under "STATUS" in a private SharedPreferences file. Other
 * components can therefore poll progress through the static readStatus and
 * isLoading/isSaving/isExpanding helpers. The last loaded or expanded playlist lives in a static
 * field that getCurrentPlaylist exposes and that EXPAND and SAVE take as input. A CANCEL intent is
 * acted on in onStartCommand, outside the queue: it sets the cancelled flag and marks the current
 * loader and expander as cancelled, and the worker checks these after its steps.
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

public class Audio230282_PlaylistManager extends IntentService
{
  /**
   * In-memory copy of the last written status. broadcastError and the not-loaded broadcast read it
   * for their STATUS extra, so writeStatus has to run before they send.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by CANCEL. Once set, a LOAD with a file name ends as CANCELLED_LOADING, and an EXPAND
   * with a current playlist ends as CANCELLED_EXPANDING.
   */
  private volatile boolean cancelled = false;

  /**
   * Replaced by a successful load or expand, or through setCurrentPlaylist. Because it is static,
   * it outlives the service instance.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
   * cancel them.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or the loader is cancelled or
   * failed. A failed loader writes ERROR_LOADING; in the cancelled case no status is written,
   * so it stays LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // A new loader is created for each load and stored in the field, so that a CANCEL arriving
    // meanwhile reaches this loader.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = this.loader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Age is measured from before open, so the time spent reading is not counted.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, age is 90000000,
          // which exceeds the limit, so the result is STALE and null. A timestamp in the future
          // gives a negative age, which also counts as stale; maxAgeMillis <= 0 skips the check.
          long age = now - this.loader.timestamp;
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            writeStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.read(this);
          writeStatus(PlaylistStatus.FRESH);
          return playlist;
        }
        if (this.loader.isFailed())
        {
          writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // This catch must stay before the IOException one because FileNotFoundException is a
        // subclass; in the other order a missing file would be reported as ERROR_LOADING.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      writeStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Reads the same preferences file that writeStatus writes and falls back to UNKNOWN when no
   * status is stored. A stored string that names no constant makes valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public Audio230282_PlaylistManager()
  {
    super("Audio230282_PlaylistManager");
  }

  /**
   * Needs a non-null playlist and a non-empty file name. Success writes SAVED and broadcasts
   * PLAYLIST_SAVED with the file name. Bad input or an IOException writes ERROR_SAVING and
   * broadcasts ERROR instead. The loader field is replaced with one that wraps the playlist.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      writeStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        writeStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", fileName);
        sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * The field is set first, then the name is committed synchronously, so the stored status is
   * already written before the caller sends its broadcast.
   */
  private void writeStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager", Context.MODE_PRIVATE);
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
   * A null file name or playlist id is left out of the intent rather than added as an extra.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(errorIntent);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
   * return true.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A loader is left alone while the status is SAVING, so a save in progress is not cancelled.
    // Otherwise a pending or running loader is marked CANCELLED by setting its state directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent does nothing.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.action.LOAD".equals(action))
      {
        writeStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
        // Defaults to one day
        long maxAgeMillis = intent.getLongExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty file name skips loading and is reported as ERROR_LOADING.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after loading: the service flag, this loader, and an expander
          // left cancelled by an earlier EXPAND all make the load count as cancelled.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static playlist is set before the broadcast, so receivers can fetch it with
                // getCurrentPlaylist.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
              return;
            }
            // The status extra shows why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(notLoadedIntent);
            return;
          }
          writeStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        writeStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPAND works on currentPlaylist. Without one it ends as ERROR_EXPANDING with no id in
        // the broadcast.
        writeStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String playlistId = source.id;
          boolean saveAfterExpanding = false;
          // Each id falls back to 0, so all four extras must name string-array resources for
          // getStringArray below to find them.
          int filesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME");
          // A null file name passes this check. savePlaylist then rejects it and ends as
          // ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist playlist;
          if (this.cancelled)
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            playlist = null;
            return;
          }
          else if (source != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander is stored in the field before the arrays are read, so a CANCEL can
              // reach it during expand.
              this.expander = new Playlist.PlaylistExpander(source.id, source.name);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Metadata is copied from the source; entries come from the four arrays given to
                // expand.
                Playlist.PlaylistExpander currentExpander = this.expander;
                currentExpander.description = source.description;
                currentExpander.author = source.author;
                playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // Cancellation wins over any built result, and the error broadcast carries the source
          // playlist's id.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            writeStatus(PlaylistStatus.EXPANDED);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the static one before the broadcast, which carries
              // the new playlist's id.
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // Saving then moves the status on from EXPANDED to SAVING and then SAVED or
              // ERROR_SAVING.
              savePlaylist(playlist, fileName);
              return;
            }
          }
          else
          {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        writeStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.action.SAVE".equals(action))
      {
        writeStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancelling is handled in onStartCommand
      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs before the intent is queued, so the flags reach the worker even while it is still
    // busy with an earlier intent. The CANCEL intent is still passed on to super, and
    // onHandleIntent does nothing for it.
    if ((intent != null) && ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
