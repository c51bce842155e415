/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome by broadcast. Each step records a status in a volatile field and also
 * writes it to SharedPreferences, so any component can query it through the static getStatus
 * helpers. The loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and
 * SAVE read, so EXPAND needs a playlist set by an earlier LOAD or by setCurrentPlaylist. A cancel
 * arrives on the main thread through onStartCommand, which marks the running loader or expander,
 * and onHandleIntent checks those marks once the work returns.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio230349_PlaylistManager extends IntentService {

  // -----------------------------------------------------------------------------------------------
  // CONST
  // -----------------------------------------------------------------------------------------------

  public static final String ACTION_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.action.CANCEL";

  public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ACTION_PLAYLIST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.ERROR";

  public static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Used when a LOAD intent has no EXTRA_MAX_AGE_MILLISECS: 24 × 3,600,000 = 86,400,000 ms.
   */
  public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * DateUtils.HOUR_IN_MILLIS; // 24 hours

  // -----------------------------------------------------------------------------------------------
  // CONSTRUCTORS
  // -----------------------------------------------------------------------------------------------

  public Audio230349_PlaylistManager() {
    // IntentService uses this string to name its worker thread.
    super("Audio230349_PlaylistManager");
  }

  // -----------------------------------------------------------------------------------------------
  // STATICS
  // -----------------------------------------------------------------------------------------------

  private static Playlist currentPlaylist;
  /**
   * Static, so it outlives each service instance; a successful LOAD or EXPAND replaces it on the
   * worker thread.
   */
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  /**
   * Returns UNKNOWN until setStatus has stored a value; setStatus stores the constant's name(),
   * which valueOf maps back.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  // -----------------------------------------------------------------------------------------------
  // INSTANCE
  // -----------------------------------------------------------------------------------------------

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
   * nothing resets it, so it stays true for the rest of this instance.
   */
  private volatile boolean cancelRequested = false;

  /**
   * The loader serves both loading and saving; both fields are volatile so main-thread cancel code
   * sees the object the worker is using now.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * commit() writes synchronously, so a getStatus call made after this returns already sees the
   * new status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // persist status to shared prefs
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns a playlist only when the file was read and is young enough. It sets FRESH, STALE,
   * NOT_FOUND or ERROR_LOADING. When the loader ends cancelled or failed, it returns null; a failure
   * sets ERROR_LOADING and a cancel leaves the status unchanged.
   */
  private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        // now is read before open, so any time open spends is not counted in the file's age.
        loader.open(this, filename);
        if (!(loader.isCancelled() || loader.isFailed())) {
          long expiredAfter = now - loader.timestamp;
          // maxAgeMillisecs <= 0 turns the age check off. Example: max 86,400,000 with a file
          // modified 2 h ago gives 7,200,000, which is FRESH. A timestamp in the future gives a
          // negative age, which is STALE.
          if (maxAgeMillisecs <= 0 || (expiredAfter >= 0 && expiredAfter <= maxAgeMillisecs)) {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must stay first or a
        // missing file would be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
   * broadcast. The loader is replaced here, so onDestroy, which skips cancelling while the status
   * is SAVING, leaves a running save alone.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist != null && filename != null && !"" .equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // notify the world
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);
          // The early return keeps the error path below for bad input or an IOException only.
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The broadcast carries the current status field, so callers set the error status before
   * calling; filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  // -----------------------------------------------------------------------------------------------
  // OVERRIDES
  // -----------------------------------------------------------------------------------------------

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread while onHandleIntent may be busy, so a cancel takes effect now
    // instead of waiting in the queue. The intent still goes to super and is queued, and
    // onHandleIntent then ignores it.
    if(intent != null) {
      if(ACTION_CANCEL.equals(intent.getAction())) {
        cancelRequested = true;
        if(loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A running save is not marked cancelled, so a write in progress is not cut off; the expander
    // is cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action)) {
        // Set first so isLoadingOrExpanding is true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a cancel is reported even if a playlist
          // was read. An expander cancelled during an earlier EXPAND in this instance also counts
          // here.
          if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              // notify the world
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending so receivers can read it through getCurrentPlaylist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else {
            // notify the world
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        }
      }
      else if(ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist; // convenience
        if (playlist != null) {
          String playlistId = playlist.id;
          // Each id must name a string-array resource; a missing extra gives 0, and getStringArray
          // throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag to be true and the filename to be non-empty. A null filename
          // passes this check, but savePlaylist then rejects it and sets ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Resources resources;
          // A cancel that arrived before expansion starts is caught here, so no resources are
          // read.
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
            return;
          }
          else if ((resources = getResources()) != null && playlist != null) {
            // create playlist expander; expand; replace loaded playlist with expanded playlist
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // Copies the loaded playlist's metadata into the expander before expand, so it
              // carries into the built playlist.
              expander.description = playlist.description;
              // The built playlist replaces the local copy only; currentPlaylist is left as it is
              // until the checks below pass.
              playlist = expander.expand(files, titles, descriptions, trackTypes).
                build();
            }
            else {
              playlist = null;
            }
          }
          else {
            playlist = null;
          }

          // onStartCommand can cancel the expander while expand runs, so this is checked
          // afterwards; the expanded result is dropped and currentPlaylist keeps the loaded
          // playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast for the same reason as in LOAD.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if(saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // No playlist is loaded, so the error broadcast has no id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if(ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again for valid input; a null currentPlaylist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if(ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }
}
