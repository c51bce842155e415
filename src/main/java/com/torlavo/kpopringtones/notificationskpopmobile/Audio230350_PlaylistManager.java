package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages a playlist in the background via the following actions:
 * <ol>
 * <li>ACTION_LOAD: Load the specified playlist.</li>
 * <li>ACTION_EXPAND: Expand the currently managed playlist. If the EXTRA_SAVE_AFTER_EXPANDING extra is true, save the
 * expanded playlist.</li>
 * <li>ACTION_SAVE: Save the currently managed playlist.</li>
 * <li>ACTION_CANCEL: Stop the current operation.</li>
 * </ol>
 * Use the ACTION_LOAD action prior to the ACTION_EXPAND action, and use the ACTION_LOAD and ACTION_SAVE actions if an
 * expanded playlist needs to be persisted or reloaded.
 */
public class Audio230350_PlaylistManager extends IntentService {
   /**
    * Actions and broadcasts share this prefix; extras use the separate EXTRA_BASE prefix, so
    * senders must build extra names from that exact string.
    */
   private static final String ACTION_BASE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager";
   
   private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";

   private static final String EXTRA_BASE = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra";

   /**
    * Action indicating the cancellation of the current operation (load, expand, or save).
    */
   private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

   /**
    * Action indicating that the managed playlist should be expanded.
    */
   private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

   /**
    * Action indicating that a playlist should be loaded.
    */
   private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";

   /**
    * Action indicating that the currently managed playlist should be saved.
    */
   private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
   
   /**
    * Broadcast indicating the a playlist has been expanded. The {@code EXTRA_PLAYLIST_ID} extra contains the playlist
    * ID.
    */
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
   
   /**
    * Broadcast indicating the playlist has been loaded. The {@code EXTRA_FILENAME} extra contains the filename.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
   
   /**
    * Broadcast indicating that a playlist load was attempted but did not succeed.  THe {@code EXTRA_STATUS} extra
    * contains the status, and the {@code EXTRA_FILENAME} extra contains the filename.
    */
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
   
   /**
    * Broadcast indicating that an error has occurred. This intent will contain an {@code EXTRA_STATUS} extra
    * identifying the status.
    */
   private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
   
   /**
    * Broadcast indicating that the currently managed playlist has been saved. The {@code EXTRA_FILENAME} extra
    * contains the filename.
    */
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
   
   /**
    * Constant indicating the default maximum age in milliseconds. The is 24 hours.
    */
   private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
   
   /**
    * Extra containing the resource ID for the descriptions. This will be an int.
    */
   private static final String EXTRA_DESCRIPTIONS_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";

   /**
    * Extra containing the filename. This will be a string.
    */
   private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
   
   /**
    * Extra specifying the resource ID for the media file names. This will be an int.
    */
   private static final String EXTRA_FILES_ID = EXTRA_BASE + ".FILES_RES_ID";

   /**
    * Extra containing the maximum age in milliseconds when loading a playlist. This will be a long.
    */
   private static final String EXTRA_MAX_AGE = EXTRA_BASE + ".MAX_AGE_MILLISECS";
   
   /**
    * Extra containing the playlist ID of a newly expanded playlist. This will be a string.
    */
   private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
   
   /**
    * Extra indicating if the playlist should be saved after expansion. This will be a boolean.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";

   /**
    * Extra containing the current playlist status. This will be a string.
    */
   private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
   
   /**
    * Extra containing the resource ID of a string array with the track types. This will be an int.
    */
   private static final String EXTRA_TRACK_TYPES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
   
   /**
    * Extra containing the resource ID for the track names. This will be an int.
    */
   private static final String EXTRA_TITLES_ID = EXTRA_BASE + ".TITLES_RES_ID";
   
   /**
    * Status is kept in private shared preferences under this name, so the static getters can read
    * it from any context without a service instance.
    */
   private static final String PREFS_NAME = ACTION_BASE;
   
   private static final String PREF_STATUS = "STATUS";
   
   /**
    * Static so the playlist outlives each service instance; it stays set for the life of the
    * process until replaced through setPlaylist.
    */
   private static Playlist playlist;
   
   /**
    * These fields are volatile because onStartCommand runs on the main thread while onHandleIntent
    * runs on the worker thread.
    */
   private volatile boolean cancelled;
   
   private volatile Playlist.PlaylistExpander expander;
   
   private volatile Playlist.PlaylistLoader loader;
   
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Creates a new PlaylistManager instance.
    */
   public Audio230350_PlaylistManager() {
      super("Audio230350_PlaylistManager");
   }
   
   /**
    * Gets the current playlist that is managed by the service.
    * 
    * @return The current playlist.
    */
   static Playlist getPlaylist() {
      return playlist;
   }
   
   /**
    * Gets the current playlist status.
    * 
    * @param context The context in which this method is called.
    * @return Returns the current status.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      // When nothing was ever stored, the result is UNKNOWN. A stored value must be a
      // PlaylistStatus name, or valueOf throws IllegalArgumentException.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
         context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(PREF_STATUS)) {
            status =
               PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN
                  .name()));
         }
      }
      return status;
   }
   
   /**
    * Determines if a Playlist expansion operation is in progress.
    * 
    * @param context The context in which the method is called.
    * @return Returns {@code true} if a Playlist expansion operation is in progress; {@code false} otherwise.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Determines if a Playlist create/expand/load operation is in progress.
    * 
    * @param context The context in which the method is called.
    * @return Returns {@code true} if a Playlist create/expand/load operation is in progress; {@code false} otherwise.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // EXPANDING counts as loading here and also as saving in isSaving, so one EXPANDING status
      // makes both return true.
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }
   
   /**
    * Determines if a Playlist save operation is in progress.
    * 
    * @param context The context in which the method is called.
    * @return Returns {@code true} if a Playlist save operation is in progress; {@code false} otherwise.
    */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }

   /**
    * Sets the playlist that is currently managed by the service.
    * 
    * @param playlist The new playlist.
    */
   static void setPlaylist(Playlist playlist) {
      Audio230350_PlaylistManager.playlist = playlist;
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // While saving, the loader is the one writing the playlist, so its state is left alone; the
      // expander is cancelled either way.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isRunning() || loader.isPending()) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }
      }
      if (expander != null) {
         if (expander.isRunning() || expander.isPending()) {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Status is set before the filename check, so a null or empty filename still moves
            // through LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra gives 24 hours (86,400,000 ms); zero or a negative value turns off
            // the age check in loadPlaylist.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
            if ((filename != null) && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAge);
               // Cancellation is checked after the load returns, so a playlist that finished
               // loading is dropped and CANCELLED_LOADING is reported instead.
               if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  if (playlist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The playlist is published before the broadcast goes out, so receivers that
                     // call getPlaylist see the new one.
                     setPlaylist(playlist);
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(broadcast);
                  }
               } else {
                  Intent broadcast = new Intent();
                  broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                  broadcast.putExtra(EXTRA_STATUS, status.name());
                  broadcast.putExtra(EXTRA_FILENAME, filename);
                  sendBroadcast(broadcast);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier load or setPlaylist; without one the error
            // broadcast carries neither a filename nor an ID.
            final Playlist origPlaylist = getPlaylist();
            Playlist expandedPlaylist = null;
            if (origPlaylist != null) {
               String playlistId = origPlaylist.id;
               // All four array IDs must be supplied; an absent one reads as 0, which is not a
               // valid resource ID for getStringArray.
               int filesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
               int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
               int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, but savePlaylist rejects it and reports
               // ERROR_SAVING after the EXPANDED broadcast.
               boolean saveAfterExpanding =
                  !"".equals(filename)
                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, origPlaylist.id);
                  return;
               } else if (origPlaylist != null) {
                  Resources resources = getResources();
                  if (resources != null) {
                     expander =
                        new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                     if (expander != null) {
                        String[] paths = resources.getStringArray(filesResId);
                        String[] names = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descsResId);
                        String[] types = resources.getStringArray(typesResId);
                        // The volatile field is read once into a local. onStartCommand may cancel
                        // this same object while expand is running.
                        Playlist.PlaylistExpander currentExpander = expander;
                        expandedPlaylist =
                           currentExpander.expand(paths, names, descs, types).build();
                     }
                  }
               }
               // Checked even when a result exists: an expansion cancelled midway drops its output
               // and reports CANCELLED_EXPANDING.
               if ((expander != null) && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else {
                  if (expandedPlaylist != null) {
                     setStatus(PlaylistStatus.EXPANDED);
                     if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setPlaylist(expandedPlaylist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcast);
                     }
                     // Saving runs after the EXPANDED broadcast, so status then moves on to SAVED
                     // or ERROR_SAVING and sends a second broadcast.
                     if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                     }
                  } else {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread before the intent is queued, so a cancel acts at once instead of
      // waiting behind the running job.
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            // The flag is never cleared in this instance. A later LOAD or EXPAND handled by it
            // reports cancellation.
            cancelled = true;
            if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
               expander.cancel();
            }
            stopSelf();
         }
      }
      // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it is
      // ignored.
      return super.onStartCommand(intent, flags, startId);
   }
   
   /**
    * EXTRA_STATUS comes from the current field, so callers set the status before calling this.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcast.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(broadcast);
   }
   
   private Playlist loadPlaylist(String filename, long maxAge) {
      Playlist playlist = null;
      PlaylistStatus expectedStatus = PlaylistStatus.UNKNOWN;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
               long age = now - loader.timestamp;
               // Example: maxAge is 86,400,000 and the file was saved 25 hours ago. Age is
               // 90,000,000, so the result is STALE. A timestamp in the future gives a negative
               // age, which is also STALE unless maxAge is at most 0.
               if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                  playlist = loader.read(this);
                  setStatus(PlaylistStatus.FRESH);
               } else {
                  expectedStatus = PlaylistStatus.STALE;
               }
            } else if (loader.isFailed()) {
               expectedStatus = PlaylistStatus.ERROR_LOADING;
            }
         } catch (FileNotFoundException x) {
            expectedStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException x) {
            x.printStackTrace();
            expectedStatus = PlaylistStatus.ERROR_LOADING;
         }
         // UNKNOWN means "no change". After a cancelled load without an exception, the status
         // stays LOADING.
         if (expectedStatus != PlaylistStatus.UNKNOWN) {
            setStatus(expectedStatus);
         }
      }
      return playlist;
   }
   
   private void savePlaylist(Playlist playlist, String filename) {
      if ((playlist != null) && (filename != null) && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // The loader field now holds the saver; onDestroy relies on the SAVING status to leave it
         // running.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null) {
            return;
         }
         try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
            return;
         } catch (IOException x) {
            x.printStackTrace();
         }
      }
      // Reached both for a null playlist or empty filename and after an IOException during save.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * The field is updated first so broadcastError reads the new value. commit writes
    * synchronously, so getStatus sees it at once.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs =
         getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor edits = prefs.edit();
         if (edits != null) {
            edits.putString(PREF_STATUS, status.name());
            edits.commit();
         }
      }

   }
}
