package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * Manages playlists in the background
 */
public class Audio230306_PlaylistManager extends IntentService {

  /**
   * Static, so the playlist outlives a single service instance and other components in the same
   * process can read it through getPlaylist. Only setPlaylist replaces it.
   */
  private static Playlist currentPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the IntentService worker thread. A cancel reaches the running loader or expander through
   * these fields.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;

  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Set only by CANCEL_ACTION in onStartCommand and never cleared here, so it stays true for the
   * rest of this service instance.
   */
  private volatile boolean cancelled;

  /**
   * In-memory copy of the status. setStatus keeps it in step with the value in SharedPreferences,
   * which is what getStatus reads.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** The name of the SharedPreferences used for storing playlist manager info */
  protected static final String PLAYLIST_MANAGER_PREFS = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager";

  /* Keys for data stored in the playlist manager SharedPreferences */
  private static final String KEY_PLAYLIST_STATUS = "STATUS";

  /** The action for which this service should create a Playlist */
  public static final String EXPAND_ACTION = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.action.EXPAND";

  /** The action for which this service should load a Playlist */
  public static final String LOAD_ACTION = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.action.LOAD";

  /** The action for which this service should save a Playlist */
  public static final String SAVE_ACTION = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.action.SAVE";

  /** The action for which this service should stop what its doing */
  public static final String CANCEL_ACTION = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.action.CANCEL";

  /** The key for passing a filename Intent extra */
  public static final String FILENAME_EXTRA =
      "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";

  /** The key for passing a playlist ID Intent extra */
  public static final String PLAYLIST_ID_EXTRA =
      "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";

  /** The key for passing the ID of the resource containing the files of a playlist */
  public static final String FILES_RES_ID_EXTRA =
      "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";

  /** The key for passing the ID of the resource containing the titles of the files in a playlist */
  public static final String TITLES_RES_ID_EXTRA =
      "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * The key for passing the ID of the resource containing the descriptions of the playlist files
   */
  public static final String DESCRIPTIONS_RES_ID_EXTRA =
      "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /** The key for passing the ID of the resource containing the types of the playlist files */
  public static final String TRACK_TYPES_RES_ID_EXTRA =
      "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /** The key for passing an extra indicating whether to save a playlist after expansion */
  public static final String SAVE_AFTER_EXPANDING_EXTRA =
      "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The key for passing an extra indicating the age beyond which a playlist is considered stale
   */
  public static final String MAX_AGE_MILLIS_EXTRA =
      "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /** The action to broadcast when a playlist is successfully loaded */
  public static final String PLAYLIST_LOADED_BCAST =
      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /** The action to broadcast when a playlist cannot be loaded */
  public static final String PLAYLIST_NOT_LOADED_BCAST =
      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /** The action to broadcast when a playlist is successfully expanded */
  public static final String PLAYLIST_EXPANDED_BCAST =
      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /** The action to broadcast when a playlist is successfully saved to a file */
  public static final String PLAYLIST_SAVED_BCAST =
      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /** The action to broadcast when a playlist error occurs */
  public static final String ERROR_BCAST =
      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230306.PlaylistManager.broadcast.ERROR";

  /** The key for finding an error status in an error broadcast */
  public static final String STATUS_EXTRA =
      "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

  /** The default time limit for cached playlists */
  public static final long PLAYLIST_FILE_TIME_LIMIT = 1000L * 60L * 60L * 24L * 1L;

  /**
   * Creates a new PlaylistManager
   */
  public Audio230306_PlaylistManager() {

    // This name is given to the IntentService worker thread.
    super("Audio230306_PlaylistManager");
  }

  /**
   * Gets the current Playlist
   * 
   * @return the current Playlist or null if the PlaylistManager has not created or loaded a Playlist
   *         yet
   */
  static Playlist getPlaylist() {

    return currentPlaylist;
  }

  /**
   * Gets the current PlaylistStatus
   * 
   * @param context a context object
   * @return the current PlaylistStatus
   */
  static PlaylistStatus getStatus(ContextWrapper context) {

    // Returned when no status has ever been stored.
    final PlaylistStatus current = PlaylistStatus.UNKNOWN;

    SharedPreferences sharedPreferences =
        context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains(KEY_PLAYLIST_STATUS)) {
      // The stored string must be the name of a PlaylistStatus constant; otherwise valueOf throws
      // IllegalArgumentException.
      return PlaylistStatus.valueOf(
          sharedPreferences.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return current;
  }

  /**
   * Sets the current Playlist
   * 
   * @param p the Playlist to set
   */
  static void setPlaylist(Playlist p) {

    currentPlaylist = p;
  }

  /**
   * Indicates whether or not the PlaylistManager is currently loading a Playlist
   * 
   * @param context a context object
   * @return true if the PlaylistManager is loading a Playlist, otherwise false
   */
  static boolean isLoading(ContextWrapper context) {

    PlaylistStatus current = getStatus(context);

    // EXPANDING counts as both loading and saving, since an expand may end in a save.
    return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
  }

  /**
   * Indicates whether or not the PlaylistManager is currently saving a Playlist
   * 
   * @param context a context object
   * @return true if the PlaylistManager is saving a Playlist, otherwise false
   */
  static boolean isSaving(ContextWrapper context) {

    PlaylistStatus current = getStatus(context);

    return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
  }

  /**
   * Indicates whether or not the PlaylistManager is currently expanding a Playlist
   * 
   * @param context a context object
   * @return true if the PlaylistManager is expanding a Playlist, otherwise false
   */
  static boolean isExpanding(ContextWrapper context) {

    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Called when the PlaylistManager is created
   */
  @Override
  public void onCreate() {

    super.onCreate();
  }

  /**
   * Called when the PlaylistManager is destroyed
   */
  @Override
  public void onDestroy() {

    // do not cancel the loader if performing file I/O
    if (status != PlaylistStatus.SAVING) {

      if (playlistLoader != null) {

        if (playlistLoader.isRunning() || playlistLoader.isPending()) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    // Unlike the loader, the expander is cancelled whatever the status is.
    if (playlistExpander != null) {

      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Attempts to load, expand or save a Playlist based on the action specified in an Intent
   * 
   * @param intent the Intent containing the action, along with any additional
   *        information such as filenames
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    // A null intent is ignored with no status change and no broadcast.
    if (intent != null) {

      final String action = intent.getAction();

      if (LOAD_ACTION.equals(action)) {

        // The status becomes LOADING before the filename is checked, so even a rejected request
        // overwrites the stored status.
        setStatus(PlaylistStatus.LOADING);

        String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);

        // The default is 1000*60*60*24*1 = 86,400,000 ms, one day. A value of 0 or less turns off
        // the age check in loadPlaylist.
        long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA, PLAYLIST_FILE_TIME_LIMIT);

        // A null or empty filename ends in ERROR_LOADING. A null filename is left out of the error
        // broadcast.
        if (playlistFilename == null || "".equals(playlistFilename)) {

          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);

          return;
        }

        // indicate if the Playlist could not be loaded
        boolean noPlaylist = false;

        // load the playlist
        Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

        // Cancellation is checked only after the load returns. A cancelled load reports
        // CANCELLED_LOADING even if a playlist was read, and the current playlist is left
        // unchanged.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {

          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(playlistFilename, null);

          return;

        } else if (playlist == null) {

          noPlaylist = true;

        } else {
          setPlaylist(playlist);
        }

        if (!noPlaylist && playlist != null) {

          // broadcast that the Playlist was loaded
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(PLAYLIST_LOADED_BCAST);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          setPlaylist(playlist);
          broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
          sendBroadcast(broadcastIntent);

        } else {

          // broadcast that the Playlist could not be loaded
          Intent broadcastIntent = new Intent();
          // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BCAST);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(STATUS_EXTRA, status.name());
          broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
          sendBroadcast(broadcastIntent);
        }

      } else if (EXPAND_ACTION.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Expansion works on the playlist set by an earlier LOAD or setPlaylist. Without one, the
        // request ends in ERROR_EXPANDING with no id.
        Playlist playlist = currentPlaylist;

        if (playlist != null) {

          String playlistId = playlist.id;

          // All four resource ids are needed. A missing extra defaults to 0, which getStringArray
          // rejects with Resources.NotFoundException.
          int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
          int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
          String playlistFilename = intent.getStringExtra(FILENAME_EXTRA);
          // A null filename passes this check; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saveWhenDone = (!"".equals(playlistFilename)
              && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

          Playlist expandedPlaylist = null;

          if (cancelled) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;

          } else {

            Resources resources = (playlist != null ? getResources() : null);

            if (resources != null) {

              // Kept in the field so that CANCEL_ACTION and onDestroy can cancel it while expand
              // runs.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

              if (playlistExpander != null) {

                String[] playlistFiles = resources.getStringArray(filesResId);
                String[] titlesForPlaylistFiles = resources.getStringArray(titlesResId);
                String[] descriptionsForPlaylistFiles = resources.getStringArray(descriptionsResId);
                String[] typesForPlaylistFiles = resources.getStringArray(trackTypesResId);

                // Playlist-level metadata is copied over so the expanded playlist keeps it.
                playlistExpander.author = playlist.author;

                expandedPlaylist = playlistExpander.expand(playlistFiles, titlesForPlaylistFiles,
                    descriptionsForPlaylistFiles, typesForPlaylistFiles).build();
              }
            }
          }

          // Checked after expand returns, so a cancelled expansion never becomes the current
          // playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

            return;

          } else if (expandedPlaylist != null) {

            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {

              // broadcast that the Playlist was expanded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED_BCAST);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so that receivers calling getPlaylist see the expanded
              // playlist.
              setPlaylist(expandedPlaylist);
              broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
              sendBroadcast(broadcastIntent);
            }

            // The save runs on the same worker thread after EXPANDED is broadcast, so the status
            // then moves to SAVING and then to SAVED or ERROR_SAVING.
            if (saveWhenDone) {
              savePlaylist(expandedPlaylist, playlistFilename);
            }
          } else {

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {

          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (SAVE_ACTION.equals(action)) {

        setStatus(PlaylistStatus.SAVING);

        // A null current playlist or a missing filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));

      } else if (CANCEL_ACTION.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Responds to the sending of an Intent
   * 
   * @param intent the Intent specifying an action to take
   * @param flags additional data about the request
   * @param startId a unique integer representing this specific request to start
   * @return the value returned by the superclass
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // onStartCommand runs on the main thread before the intent is queued. A cancel therefore takes
    // effect while an earlier intent is still being handled, instead of waiting behind it.
    if (intent != null) {

      final String action = intent.getAction();

      if (CANCEL_ACTION.equals(action)) {

        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        // Requests the service to stop, which leads to onDestroy and its own cancellation of the
        // loader and expander.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Broadcasts information about a playlist error
   * 
   * @param playlistFilename the name of the playlist file
   * @param playlistId the playlist's ID
   */
  private void broadcastError(String playlistFilename, String playlistId) {

    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_BCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is always included. The filename and id are added only when they are non-null.
    broadcastIntent.putExtra(STATUS_EXTRA, status.name());
    if (playlistFilename != null) {
      broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  /**
   * Sets the current status of the PlaylistManager
   * 
   * @param s the new status
   */
  private void setStatus(PlaylistStatus s) {

    // store in memory and in a SharedPreferences file
    status = s;
    SharedPreferences sharedPreferences =
        getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
      if (sharedPreferencesEditor != null) {
        sharedPreferencesEditor.putString(KEY_PLAYLIST_STATUS, s.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows it.
        sharedPreferencesEditor.commit();
      }
    }
  }

  /**
   * Saves a Playlist to a local file
   * 
   * @param playlist the Playlist to save
   * @param playlistFilename the filename specifying where to save the Playlist
   */
  private void savePlaylist(Playlist playlist, String playlistFilename) {

    if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {

      // SAVING is set before the loader is stored in the field, so onDestroy sees SAVING and
      // leaves this loader alone during file I/O.
      setStatus(PlaylistStatus.SAVING);

      playlistLoader = new Playlist.PlaylistLoader(playlist);

      if (playlistLoader == null) {
        return;
      }

      try {

        // save the playlist, signal when done
        playlistLoader.save(this, playlistFilename);

        setStatus(PlaylistStatus.SAVED);

        // broadcast that the Playlist was saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_EXTRA, playlistFilename);
        sendBroadcast(broadcastIntent);

        // Returning here skips the ERROR_SAVING path below. That path is reached on invalid
        // arguments or an IOException.
        return;

      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFilename, null);
  }

  /**
   * Loads a Playlist from a file
   * 
   * @param playlistFilename the filename specifying where to load the Playlist from
   * @param maxAgeMillis the maximum age of a cached Playlist
   * @return the loaded Playlist or null if the Playlist cannot be loaded
   */
  private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();

    if (playlistLoader != null) {

      try {

        // The time is taken before the load, so time spent reading the file does not count toward
        // the age.
        long now = System.currentTimeMillis();

        playlistLoader.open(this, playlistFilename);

        // If the loader was cancelled or failed without throwing, null is returned; the status
        // stays LOADING on a cancel and becomes ERROR_LOADING on a failure.
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

          long age = now - playlistLoader.timestamp;

          // With the default limit of 86,400,000 ms, a playlist saved 25 hours ago has an age of
          // 90,000,000 and is STALE. A negative age, meaning a timestamp later than now, is also
          // treated as stale.
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }

          playlist = playlistLoader.read(this);
          setStatus(PlaylistStatus.FRESH);

          return playlist;
        } else if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }

      } catch (FileNotFoundException e) {
        // FileNotFoundException is caught before IOException because it is a subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }
}
