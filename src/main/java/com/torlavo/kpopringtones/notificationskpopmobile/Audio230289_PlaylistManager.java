package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, saving and expanding a playlist. It also broadcasts messages about the current playlist.
 * 
 * LOADING THE PLAYLIST:
 * 
 * Send an intent with the LOAD action and the name of the playlist file to this service.
 * Once the playlist has been loaded, an intent with BROADCAST_PLAYLIST_LOADED is broadcast;
 * otherwise BROADCAST_PLAYLIST_NOT_LOADED or BROADCAST_PLAYLIST_ERROR.
 * 
 * EXPANDING THE PLAYLIST:
 * 
 * When you send an "expand" intent, the intent service will:
 * - read the internal resources arrays whose IDs are passed by the intent
 * - expand the current playlist
 * - store the expanded playlist as current playlist and broadcast BROADCAST_PLAYLIST_EXPANDED
 * - save the playlist afterwards, if requested by the intent
 * 
 * CANCELLING:
 * - Use the CANCEL action to cancel loading and expanding. The service then stops itself.
 * - When the service is destroyed, a running loader or expander is cancelled, but not while saving.
 * 
 * SAVING THE PLAYLIST:
 * - Use the SAVE action to save the current playlist to the file named by the intent.
 * 
 * The current status is stored in the SharedPreferences and can be read with readStatus().
 */
public class Audio230289_PlaylistManager extends IntentService {

   // -------------------------------------------------------------------------------------------

   // Name of the SharedPreferences for central data storage
   private final static String SP_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager";

   // Intent-Actions
   private final static String ACTION_LOAD_PLAYLIST     = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.action.LOAD";
   private final static String ACTION_EXPAND_PLAYLIST   = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.action.EXPAND";
   private final static String ACTION_SAVE_PLAYLIST     = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.action.SAVE";
   private final static String ACTION_CANCEL_SERVICE    = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.action.CANCEL";

   // Broadcast intent-actions
   // -- loading the playlist
   private final static String BROADCAST_PLAYLIST_LOADED   = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   // -- expanding the playlist
   private final static String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   // -- saving the playlist
   private final static String BROADCAST_PLAYLIST_SAVED    = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_SAVED";
   // -- errors and cancellations
   private final static String BROADCAST_PLAYLIST_ERROR    = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.ERROR";

   // Extras that can/must be set on intents
   private final static String EXTRA_FILENAME       = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
   private final static String EXTRA_FILES_RES_ID   = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
   private final static String EXTRA_TITLES_RES_ID  = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
   private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private final static String EXTRA_TRACK_TYPES_RES_ID  = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private final static String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   // These extras are used on intent broadcasts
   private final static String EXTRA_PLAYLIST_ID    = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.PLAYLIST_ID";
   private final static String EXTRA_STATUS         = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

   // Key of the current status in the shared preferences
   private final static String KEY_STATUS          = "STATUS";

   // Default maximum age of a loaded playlist: 24 hours in millisecs; an older playlist is considered "stale"
   private final static long PLAYLIST_AGE_24_HOURS_MILLISECS = 24*60*60*1000;
   
   // -------------------------------------------------------------------------------------------

   // True if cancel was requested on the service; false otherwise
   private volatile boolean cancelRequested;
   
   // Playlist object (set after loading or expanding)
   private static Playlist current_playlist;

   // These objects are used to handle the loading, saving and expanding process.
   private volatile Playlist.PlaylistLoader loader;
   /**
    * Volatile like loader, because onStartCommand and onDestroy read these on the main thread
    * while onHandleIntent assigns them on the worker thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   
   // The status of the playlist
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   // -------------------------------------------------------------------------------------------

   /**
    * Constructor must be without arguments.
    */
   public Audio230289_PlaylistManager() {
      // The name labels the single worker thread on which onHandleIntent handles intents one at a
      // time, in arrival order.
      super("Audio230289_PlaylistManager");
   }

   /**
    * Read the playlist currently stored in the service process.
    * 
    * @return current playlist
    */
   static Playlist getCurrentPlaylist() {
      // Static, so the playlist is shared within this process and outlives the service instance;
      // it is null until a load, an expand or setCurrentPlaylist sets it.
      return current_playlist;
   }
   
   /**
    * Read the status of the PlaylistManager.
    * 
    * @param context       Service or an activity
    * @return the stored status, or UNKNOWN if none is stored
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences sp = context.getSharedPreferences(SP_NAME, MODE_PRIVATE);
      if(sp != null && sp.contains(KEY_STATUS)) {
         String sStatus = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
         // A stored name that is not a PlaylistStatus constant makes valueOf throw
         // IllegalArgumentException.
         result = PlaylistStatus.valueOf(sStatus);
      }
      return result;
   }
   
   /**
    * Replace the current playlist with the passed one.
    * 
    * @param playlist
    */
   static void setCurrentPlaylist(Playlist playlist) {
      current_playlist = playlist;
   }
   
   /**
    * Read a playlist. If successful, return the playlist; null otherwise.
    * 
    * @param filename
    * @param max_age_millisecs   The maximum age (current time - file-last-modified) of the file in millisecons.
    *                            If set to zero or less, the age of the playlist is ignored
    * @return Playlist or null
    */
   private Playlist loadPlaylist(String filename, long max_age_millisecs) {
      Playlist result = null;

      // Load
      loader = new Playlist.PlaylistLoader();
      if(loader != null) {
         // This local shadows the status field. It stays null when the loader was cancelled, so
         // the stored status then remains LOADING.
         PlaylistStatus status = null;
         try {
            // Open the file for reading
            long mills_now = System.currentTimeMillis();
            // The time is taken before the file is opened, so time spent in setFile does not count
            // toward the age.
            loader.open(this, filename);
            if(!loader.isCancelled()) {
               if(!loader.isFailed()){
                  // Check the age of the file
                  long age_millisecs = mills_now - loader.timestamp;
                  // Zero or a negative limit disables the check. A lastModified in the future
                  // gives a negative age and counts as stale. Example: limit 86,400,000 ms, file
                  // changed 25 hours ago gives age 90,000,000, so STALE and null is returned.
                  if(max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs)) {
                     result = loader.read(this);
                     status = PlaylistStatus.FRESH;
                  }
                  else {
                     // Old playlist
                     status = PlaylistStatus.STALE;
                  }
               }
               else {
                  status = PlaylistStatus.ERROR_LOADING;
               }
            }
         } 
         catch (FileNotFoundException e) {
            // Must stay before the IOException handler; Java rejects the reverse order because
            // FileNotFoundException is a subclass of IOException.
            status = PlaylistStatus.NOT_FOUND;
         } 
         catch (IOException e) {
            status = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
         }
         // Set status (not if the loader was cancelled)
         if (status != null) {
            setStatus(status);
         }
      }
      
      // Null for stale, missing, unreadable or cancelled files; the caller checks the cancel flags
      // and the status field to tell these apart.
      return result;
   }
   
   /**
    * Saves the passed playlist to the file with the passed filename.
    * 
    * Sends a broadcast intent with one of these actions: SAVED, ERROR
    * 
    * @param playlist
    * @param filename
    */
   private void savePlaylist(Playlist playlist, String filename) {
      // Starts as true so that a null playlist or a null or empty filename ends in ERROR_SAVING
      // and an error broadcast.
      boolean error = true;
      
      if(playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // The write reuses the loader field, so a CANCEL arriving now sets this writer's state to
         // CANCELLED. onDestroy leaves it alone while the status is SAVING.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);
               error = false;
               setStatus(PlaylistStatus.SAVED);
               Intent i = new Intent();
               i.setAction(BROADCAST_PLAYLIST_SAVED);
               i.addCategory(Intent.CATEGORY_DEFAULT);
               i.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(i);
            }
            catch (IOException e){
               e.printStackTrace();
            }
         }
         else {
            return;
         }
      }
      if(error) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         // filename may be null here; broadcastError then leaves EXTRA_FILENAME out.
         broadcastError(filename, null);
      }
   }
   
   /**
    * Stores the passed status in the SharedPreferences area.
    * 
    * @param new_status
    */
   private void setStatus(PlaylistStatus new_status) {
      // The field is set first because broadcastError and the NOT_LOADED broadcast read it right
      // after this call.
      status = new_status;
      SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
      if(sp != null) {
         SharedPreferences.Editor spe = sp.edit();
         if (spe != null) {
            spe.putString(KEY_STATUS, status.name());
            // commit() writes synchronously, so readStatus sees the new value as soon as this
            // returns.
            spe.commit();
         }
      }
   }

   /**
    * Creates and broadcasts an error intent carrying the current status;
    * the other intent extras are set according to the passed arguments.
    * 
    * @param filename
    * @param playlist_id
    */
   private void broadcastError(String filename, String playlist_id) {
      Intent i = new Intent();
      i.setAction(BROADCAST_PLAYLIST_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // Sends whatever status was set last, so callers set the error or cancel status before
      // calling this.
      i.putExtra(EXTRA_STATUS, status.name());
      if(filename != null) {
         i.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlist_id != null) {
         i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
      }
      sendBroadcast(i);
   }
   
   /**
    * Returns true if the playlist is currently expanding; 
    * false otherwise (e.g. being loaded, saved, or in any other error- or non-processing-status).
    * 
    * @param context
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   /**
    * Returns true if the playlist is being loaded now (or after loading, it is expanding);
    * false otherwise (e.g. being saved, or in any other error- or non-processing-status)
    * 
    * @param context
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      // EXPANDING counts as loading here and as saving in isSaving, so during an expand both
      // return true.
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * Returns true if the playlist is being saved now (or it is being expanded);
    * false otherwise (e.g. being loaded, and in any other error- or non-processing-status)
    * 
    * @param context
    */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // If a Loader or Expander is running, cancel it
      if(status != PlaylistStatus.SAVING && loader != null) {
         if(loader.isPending() || loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if(expander != null && (expander.isPending() || expander.isRunning() )) {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A null intent is ignored.
      if(intent != null){
         String action = intent.getAction();
         
         if(ACTION_LOAD_PLAYLIST.equals(action)) {
         // Load and parse the file, and send a broadcast if successful
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 24 hours, 86,400,000 ms. Passing 0 or less accepts a
            // file of any age.
            long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_AGE_24_HOURS_MILLISECS);
            // A missing or empty filename skips loading and reports ERROR_LOADING.
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, max_age_millisecs);
               // Cancel request during loading:
               if(cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                  // Cancellation is checked before the result, because a cancelled load also
                  // yields null and must be reported as CANCELLED_LOADING rather than NOT_LOADED.
                  // cancelRequested is only ever set to true, so on this service instance every
                  // later load also takes this branch.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if(playlist != null) {
            	  if (playlist != null) {
	                 // Create and send an intent
	                 Intent i = new Intent();
	                 i.setAction(BROADCAST_PLAYLIST_LOADED);
	                 i.addCategory(Intent.CATEGORY_DEFAULT);
	
	                 // Store current playlist
	                 current_playlist = playlist;
	                 // Send intent
	                 i.putExtra(EXTRA_FILENAME, filename);
	                 // current_playlist is set before sending, so receivers can fetch it with
	                 // getCurrentPlaylist. The stored status stays FRESH; no separate loaded
	                 // status is written.
	                 sendBroadcast(i);
            	  }
               }
               else {
                  // Playlist not loaded: report the current status
                  Intent i = new Intent();
                  i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  i.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status here is STALE, NOT_FOUND or ERROR_LOADING; it is ERROR_LOADING when
                  // the loader reported an error, and FRESH when read returned null.
                  i.putExtra(EXTRA_STATUS, status.name());
                  i.putExtra(EXTRA_FILENAME, filename);
                  sendBroadcast(i);                  
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
         // Expand the last loaded playlist (using resources)
            setStatus(PlaylistStatus.EXPANDING);
            String playlist_id = null;
            boolean save_after_expanding = false;
            Playlist playlist = null;
            String filename = null;
            
            // The current playlist, as loaded before
            Playlist source_playlist = current_playlist;
            // Expanding needs a playlist that was loaded or set before. Without one the result is
            // ERROR_EXPANDING with no filename or id extra.
            if(source_playlist != null) {
               int res_id_files = 0;
               int res_id_titles = 0;
               int res_id_descriptions = 0;
               int res_id_track_types = 0;
               
               // Kept for the error broadcasts below, which identify the playlist by the source
               // id.
               playlist_id = source_playlist.id;

               // Process now
               res_id_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               res_id_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               res_id_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               res_id_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename also passes this test, so saving can be requested without a name;
               // savePlaylist then reports ERROR_SAVING.
               if(!"".equals(filename) ) {
                  save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }
               if(!cancelRequested) {
                  if(source_playlist != null) {
                     Resources resources = getResources();
                     if(resources != null) {
                        expander = new Playlist.PlaylistExpander(source_playlist.id, source_playlist.name);
                        // Each id must name a string-array resource. The default 0 does not, and
                        // getStringArray then throws Resources.NotFoundException.
                        if(expander != null) {
	                        // Read title, description, file, track-type
	                        String[] files = resources.getStringArray(res_id_files);
	                        String[] titles = resources.getStringArray(res_id_titles);
	                        String[] descriptions = resources.getStringArray(res_id_descriptions);
	                        String[] types = resources.getStringArray(res_id_track_types);
	                        
	                        // set all playlist properties from the raw playlist before expanding it
	                        // The source properties are copied onto the expander before expand
	                        // and build run.
	                        expander.source = source_playlist.source;

		                    // expand now
	                        playlist = (expander
                                    .expand(files, titles, descriptions, types))
                                    .build();
                        }
                     }
                  }
               }
               else {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, source_playlist.id);
                  playlist = null;
                  return;
               }
               // Cancellation wins even when build returned a playlist, so a cancelled result
               // never replaces current_playlist.
               if(expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist_id);
               }
               else if(playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // Create and send an intent
                  if (playlist != null) {
                     Intent i = new Intent();
                     i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     i.addCategory(Intent.CATEGORY_DEFAULT);
                     
                     // Store current playlist
                     current_playlist = playlist;
                     // Send intent
                     i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     // current_playlist is replaced before the broadcast, so receivers read the
                     // expanded list.
                     sendBroadcast(i);
                  }
                  // Save playlist afterwards, if requested
                  if(save_after_expanding) {
                     // Saving replaces the EXPANDED status with SAVING and then with SAVED or
                     // ERROR_SAVING.
                     savePlaylist(playlist, filename);
                  }
               }
               else {
                  // Reached when no playlist was built, for example when getResources() returned
                  // null.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlist_id);
               }
            }
            else {
               // No playlist loaded that could be expanded
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if(ACTION_SAVE_PLAYLIST.equals(action)) {
         // Save the currently loaded playlist
         // This saves always the CURRENT playlist. To load a playlist and save it then, re-load it first.
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again. With no current playlist or no filename it ends in
            // ERROR_SAVING.
            savePlaylist(current_playlist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if(ACTION_CANCEL_SERVICE.equals(action)) {
            // Nothing to do here
         }
      }
   }

   /**
    * Handles the cancel action as soon as it arrives, outside the worker thread:
    * a running loader or expander is cancelled and the service stops itself.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId){
      // This runs on the main thread before the intent is queued, so CANCEL takes effect while the
      // worker is still busy.
      if (intent != null) {
         String action = intent.getAction();
         if(ACTION_CANCEL_SERVICE.equals(action)) {
            // Setting this property only has influence on the loading- and expanding-process
            cancelRequested = true;            
            
            // If it is a running, cancel it here
            if (loader != null) {
                // The state is written directly. The loader field may hold a reader from
                // loadPlaylist or the writer from savePlaylist.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
               expander.cancel();
            }
            
            // After the expander and loader have been canceled, here the service stops itself.
            stopSelf();
         }
      }
      
      // super still queues the CANCEL intent, and onHandleIntent then does nothing with it.
      return(super.onStartCommand(intent, flags, startId));
   }

}
