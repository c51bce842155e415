package com.torlavo.kpopringtones.notificationskpopmobile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 Main activity for playing audio.

 **/
public class Audio230346 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   private static boolean enabled = true;

   /** Activity_000 parent checker. **/
   private static AndromoActivity.ParentChecker
      parentChecker = new AndromoActivity.ParentChecker();

   /** The color of the toolbar swatch. **/
   private int
      toolbarColor;

   /** Value used to build the default share text. **/
   int
      accentColor = -1;

   /** Type and list position of the item for which a permission
    *  or settings request is pending. **/
   private int
      pendingType = -1,
      pendingPosition = -1;

   /** Player type option. **/
   private PlayerType
      playerType = PlayerType.STREAM;

   /** Set while the activity is being retained across a configuration change. **/
   private boolean
      retainingInstance;

   /** Toast to display quick status messages. **/
   private Toast
      toast = null;

   /** Theme base color and indicator color. **/
   private int
      themeColor = -536870913,
      indicatorColor = -536870913;

   /** Service connection state flags. **/
   private boolean
      serviceBound = false,
      serviceBindingRequested = false;

   /** Flags for showing optional features in context menu. **/
   private boolean
      showRingtoneOption = true,
      showNotificationOption = true,
      showAlarmOption = true,
      showShareOption = false;

   /** Set to true to show the share menu item as an action. **/
   private boolean
      showShareAction = false;

   /** Blink state. **/
   private boolean
      blinkVisible = false;

   /**
    * Handler bound to the looper of the thread that creates the activity. showTrackInfo and
    * onPrepareDialog post their dialog swaps through it, so removeDialog and showDialog run as a
    * later message on that thread rather than inside the task listener or dialog callback that
    * triggered them.
    */
   private final Handler handler = new Handler();

   /** Display rotation captured on creation. **/
   private int lastRotation = -1;

   /** Track cache service reference and connection. **/
   private AudioCacheService audioCacheService = null;
   /**
    * True from the cache connection's onServiceConnected until onServiceDisconnected or onStop.
    * onStart binds only while it is false and onStop unbinds only while it is true, so each bind
    * is paired with one unbind.
    */
   private boolean cacheBound = false;

   /** Menu item used to display the refresh action animation. **/
   private MenuItem refreshMenuItem;

   /** Services **/
   private AudioService audioService;

   /** Playlist reference used for playlist operations. **/
   private Playlist currentPlaylist;

   /**
    * playlistExpandable means the resource arrays describe a playlist that the PlaylistManager
    * service must expand and save. needRefreshAction keeps the refresh item in the options menu.
    * pendingAutoPlay asks for track 0 to start once on a fresh launch. startProgressWhenReady
    * remembers a refresh start that came before the refresh menu item existed. All but
    * pendingAutoPlay are saved and restored across recreation.
    */
   private boolean
      playlistExpandable,
      pendingAutoPlay,
      needRefreshAction,
      startProgressWhenReady;

   /** Track info dialog related. **/
   boolean
      showingTrackInfo;

   /**
    * Vertical scroll offset of the track info dialog's scroll view; it is read from the view in
    * onSaveInstanceState, restored in onCreate and reapplied by a posted scrollTo in
    * onPrepareDialog.
    */
   int
      trackInfoScrollY;

   /**
    * Text for the sections of the track info dialog, filled by showTrackInfo and saved in the
    * instance state; onPrepareDialog hides any section whose text is null or empty and shows a
    * placeholder for an empty title.
    */
   String
      trackInfoTitle,
      trackInfoAlbum,
      trackInfoArtist,
      trackInfoYear,
      trackInfoShoutcast,
      trackInfoDescription;

   /**
    * Item whose information is being fetched while progress dialog 3 is shown. onSaveInstanceState
    * stores it, and a non-null restored value makes onCreate treat a fetch as under way;
    * showTrackInfo and the cancel path reset it to null.
    */
   AudioItem
      trackInfoItem;

   /**
    * Background task that fetches the track information; it is cancelled when the progress dialog
    * is cancelled or the activity is destroyed, and cleared by showTrackInfo when its result
    * arrives.
    */
   TrackInfoTask
      trackInfoTask;

   /**
    * Link that hasNewHtml compares against: a live item whose uri equals this value gets empty
    * stream info at once instead of a metadata fetch. Saved and restored under the key
    * LastBad7Html.
    */
   volatile String
      lastBadHtml;

   /**
    * View inflated by onCreateDialog for dialog 2 and kept so that onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll position; it stays null until that dialog has been
    * created.
    */
   private View trackInfoView;

   /**
    * Cleared together with cacheBound when the cache service disconnects.
    */
   private LoadTask cacheLoadTask;

   /**
    * Cache reconciliation task; onStop cancels it and drops the reference.
    */
   private CacheSyncTask
      cacheSyncTask;

   /**
    * Created in onCreate from R.id.recycler; several methods call getAdapter on it without a null
    * check, so they rely on onCreate having run.
    */
   protected RecyclerView recyclerView;
   /**
    * setupList uses it to restore the first visible row, and savePositionState uses it to record
    * that row.
    */
   protected LinearLayoutManager layoutManager;

   // Controls used to reflect UI state info.
   private SeekBar seekBar;
   /**
    * Looked up lazily by setCurrentTimeText and setTotalTimeText the first time they run;
    * timeCurrent is also the view that the blink timer toggles.
    */
   private TextView timeCurrent, timeTotal;
   /**
    * Besides holding the view, a null value here acts as a signal: refreshPlayerUi reloads the
    * title from the service only while this is null, and playTrack and onStop clear it to force
    * that reload.
    */
   private TextView trackTitle;
   /**
    * updatePlayControls shows one of these two buttons and hides the other.
    */
   private ImageButton playButton, pauseButton;
   /**
    * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
    * StatusText and compared with the no_track string before the title is blanked on stop.
    */
   private String statusText;

   // Receivers
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Each receiver reference is non-null exactly while that receiver is registered: onStart
    * creates and registers it, and onStop unregisters it and sets it back to null.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;

   /** Audio service connection. **/
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // Runs when the bind from onStart or playTrack completes. It captures the service and
      // refreshes the controls, then reconciles the service's playlist with currentPlaylist and
      // applies a pending auto-play.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
         // serviceRef.get() on the binder yields the AudioService instance itself, so later calls
         // go straight to its methods.
         audioService =
            (AudioService)(
               (ServiceBinder) serviceBinder
            ).serviceRef.get();
         serviceBound = true;

         // Refreshed first, so the seek bar and buttons reflect the service before the playlist
         // steps below.
         refreshPlayerUi();

         // A player that is already paused when the connection is made gets the blinking time
         // label at once.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
               blinkTimer.start();
            }
         }

         // Merge the service's playlist with the current one where possible.
         if (currentPlaylist != null && audioService != null) {
            Playlist p = audioService.getPlaylist();
            // There are three cases. If the service holds a non-empty list that matches ours, the
            // activity and the adapter adopt the service's own instance and share its state. If
            // the service holds nothing or an empty list, ours is handed over. If it holds a
            // different non-empty list, that list is left in place.
            if (p != null && p.size() != 0) {
               if (currentPlaylist.matches(p)) {
                  currentPlaylist = p;
                  // Every hand-over resets startIndex to 0 and turns auto start off. The same
                  // pair of calls appears wherever a playlist is given to the service.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(p);
                  }
               }
            } else {
               audioService.setPlaylist(currentPlaylist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }

            // pendingAutoPlay is set only when onCreate ran without saved state. Track 0 starts
            // when the service is stopped, or paused on a different list; a player that is already
            // playing is left alone. The flag is cleared afterwards, so the auto-play happens at
            // most once per creation, whether here or in setupList.
            if (pendingAutoPlay) {
               boolean sameList = currentPlaylist.matches(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                  playTrack(0);
               }
               pendingAutoPlay = false;
            }
         }

         // The indicators are redrawn from the saved modes, which getShuffleMode and getRepeatMode
         // read ahead of the service's own settings.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         // Only the flag is cleared; audioService keeps pointing at the old instance until
         // onDestroy sets it to null.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName comp, IBinder b) {
         // Captures the cache service and passes this activity's cache file name to its
         // requestSave.
         audioCacheService = (AudioCacheService) ((ServiceBinder) b).serviceRef.get();
         cacheBound = true;
         audioCacheService.requestSave("Audio230346_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheLoadTask = null;
      }
   };

   /** Timer that toggles the current time label while paused. **/
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      // Called on each tick of the blink timer. blinkVisible starts false, so the first tick hides
      // the label and the second shows it again. The Preparing, Stopped and Playing handlers stop
      // the timer and force the label visible, so it is not left hidden when playback resumes or
      // ends.
      @Override
      public final void run() {
         if (timeCurrent != null) {
            timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reads the player position into the seek bar and the current time label. It then reposts
    * itself one second later only while the service reports playing, so the loop ends on its own
    * after a pause or stop. A position of -1 shows 0:00. refreshPlayerUi starts the loop.
    */
   private Runnable progressUpdater =
      new Runnable() {
         @Override
         public final void run() {
            if (audioService != null) {
               if (seekBar != null) {
                  int pos = audioService.getPosition();
                  String line = "0:00";
                  if (pos != -1) {
                     seekBar.setProgress(pos);
                     line = TimeFormatter.format(pos);
                  } else {
                     seekBar.setProgress(pos);
                  }
                  setCurrentTimeText(line);
                  if (audioService.isPlaying()) {
                     seekBar.postDelayed(progressUpdater, 1000L);
                  }
               }
            }
         }
      };

   /** Builds the share text for an item. **/
   @NonNull
   private
   String buildNowPlayingText(@Nullable AudioItem item) {
      // The share text is built from the title, then the non-empty artist, album and year in
      // parentheses separated by commas, then the link when the item has one. For title Song,
      // artist A, an empty album and year 2010, the result is Song (A, 2010); with only album B it
      // is Song (B). An item without a title contributes just its uri, and a null item contributes
      // an empty string.
      String nowPlaying = "";
      if (item != null) {
         String name1 = item.title;
         if (name1 != null && name1.length() > 0) {
            String names = "";
            String name2 = item.artist;
            String name3 = item.album;
            String name4 = item.year;
            boolean didName2 = (name2 != null && name2.length() > 0);
            boolean didName3 = (name3 != null && name3.length() > 0);
            boolean didName4 = (name4 != null && name4.length() > 0);
            // Parentheses are added only when at least one of the three extra fields is present;
            // otherwise the title stands alone.
            if (didName2 || didName3 || didName4) {
               names = name1 + " (";
               if (didName2) {
                  names += name2;
                  if (didName3) {
                     names += ", " + name3;
                  }
                  if (didName4) {
                     names += ", " + name4;
                  }
               } else {
                  if (didName3) {
                     names += name3;
                     if (didName4) {
                        names += ", " + name4;
                     }
                  } else {
                     if (didName4) {
                        names += name4;
                     }
                  }
               }
               names += ")";
            } else {
               names = name1;
            }

            // hasUrl decides whether the uri is appended; a single space separates it from the
            // names.
            if (item.hasUrl()) {
               if (names.length() > 0) { names += " "; }
               names += item.uri;
            }
            nowPlaying = names;
         } else {
            String link = item.uri;
            if (link != null && link.length() > 0) {
               nowPlaying = item.uri;
            }
         }
      }

      // The assembled text, even when empty, is substituted into the listening_to resource string,
      // so the returned string is the formatted resource in every case.
      return getString(R.string.listening_to, nowPlaying);
   }

   /** Asks for the storage permission, then sets the sound. **/
   private void requestStoragePermission(int type, int position) {
      // Save call parameters for use in the permission callback.
      pendingType = type;
      pendingPosition = position;
      // The request code passed to requestPermissions is the sound type itself (1 ringtone, 2
      // notification, 3 alarm). This lets onRequestPermissionsResult pick the RingtoneManager type
      // from the code and the row from pendingPosition.
      int permissionCheckStorage = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                                     android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED) {
         // When the system says a rationale should be shown, the explanation dialog comes first,
         // and the permission is requested only after OK. Cancel, any other button or a dismissal
         // clear the pending choice, so no later callback acts on it.
         if (ActivityCompat.shouldShowRequestPermissionRationale (
               this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public final
                     void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_NEGATIVE :
                              pendingType = -1;
                              pendingPosition = -1;
                              break;
                           case DialogInterface.BUTTON_POSITIVE :
                              ActivityCompat.requestPermissions( Audio230346.this,
                                                                 new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                 pendingType);
                              break;
                           default:
                              pendingType = -1;
                              pendingPosition = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public final
                     void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                     }
                  }
                                 );
         } else {
            // No rationale is needed, so the permission is requested directly. The pending pair is
            // kept for the result callback, which clears it.
            ActivityCompat.requestPermissions(this,
                                              new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              type);
         }
      } else {
         // The permission is already held, so the sound is applied at once, with type 1, 2 and 3
         // mapped to the ringtone, notification and alarm types; any other type does nothing.
         switch (type) {
            case 1:
               setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }

         // Cleared here because no permission callback follows in this branch.
         pendingType = -1;
         pendingPosition = -1;
      }
   }

   /** Playlist loader. **/
   private void saveAndLoadPlaylist(long ms) {
      // Asks the PlaylistManager service to load the saved playlist file, passing a maximum age in
      // milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
      // to PlaylistManagerReceiver, and the latter triggers expandPlaylist. Callers pass 24 * 60 *
      // 60 * 1000 = 86,400,000 ms, which is one day, or 0 from onCreate when a track info dialog
      // was open or a fetch was under way.
      Intent intent = new Intent(
         "com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.action.LOAD",
         null,
         Audio230346.this,
         Audio230346_PlaylistManager.class
      );

      intent.putExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
         "Audio230346_playlist.json"
      );

      intent.putExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
         ms
      );

      startService(intent);
   }

   /** Track info retrieval and display. **/
   void showTrackInfo(@NonNull AudioItem item, @Nullable TrackInfo2 trackInfo) {
      // Manage state
      trackInfoTask = null;
      // Clearing the task and the item first means a later cancel of the progress dialog finds no
      // task to cancel, and onSaveInstanceState no longer records a fetch in progress.
      trackInfoItem = null;

      final AudioItem i = item;
      final TrackInfo2 info = trackInfo;
      final Handler h = handler;
      if (h != null) {
         // The dialog swap is posted, so it runs later on the handler's thread rather than inside
         // the task listener that called this method.
         h.post(
            new Runnable() {
               @Override
               public final
               void run() {
                  // Removing progress dialog 3, instead of dismissing it, makes onCreateDialog and
                  // onPrepareDialog run again the next time it is shown, and that is what starts a
                  // new fetch.
                  removeDialog(3);

                  // Build the stream statistics text.
                  String nowPlaying = "";
                  // Stream statistics appear only for real info. Both null, which the asset path
                  // passes when the file cannot be opened, and TrackInfo2.empty(), which
                  // onPrepareDialog passes for a live link equal to lastBadHtml, leave only the
                  // item title. With title Radio and song title Hit, the dialog title becomes
                  // Radio, a blank line, then Hit.
                  if (info != null && info != TrackInfo2.empty()) {
                     String crlf = System.getProperty("line.separator");
                     trackInfoTitle = info.getSongTitle().length() > 0  ?  i.title + crlf + crlf + info.getSongTitle()  :  i.title;
                     // A non-zero status selects the online text; the listener counts, peak,
                     // maximum and bitrate follow on separate lines.
                     nowPlaying = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                     nowPlaying += crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)  +  crlf;
                     nowPlaying += getString(R.string.metadata_peak_listeners, info.peakListeners)  +  crlf;
                     nowPlaying += getString(R.string.metadata_max_listeners, info.maxListeners)  +  crlf;
                     nowPlaying += getString(R.string.metadata_bitrate, info.bitrate);
                  } else {
                     trackInfoTitle = i.title;
                  }

                  // Artist, album and year are emptied so that onPrepareDialog hides those
                  // sections; only the title, the stream statistics and the item's description
                  // remain.
                  trackInfoShoutcast = nowPlaying;
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = i.description;
                  trackInfoScrollY = 0;
                  // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the
                  // view only while it is true.
                  showingTrackInfo = true;
                  showDialog(2);
                  hasNewHtml(i.uri);
               }
            }
         );
      }
   }

   /** Shuffle mode/repeat mode helpers. **/
   private void updateShuffleIndicator(@NonNull Playlist.ShuffleMode mode) {
      // Off (SEQUENTIAL) draws the shuffle icon in the dimmer indicatorColor and on (SHUFFLE)
      // draws it in themeColor, so the tint alone shows the state; any other mode is drawn as off.
      ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null) {
         int color;
         switch (mode) {
            case SEQUENTIAL:
               indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = indicatorColor;
               break;
            case SHUFFLE:
               color = themeColor;
               break;
            default:
               indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   /**
    * Applies the mode to the activity's playlist and to the service's playlist, redraws the
    * indicator, stores the mode name under PLAYLIST_MODE and shows the optional message. The
    * service list is reshuffled only when its order differs from ours or there is no activity
    * playlist, so a list already shuffled through currentPlaylist is not shuffled a second time.
    */
   private void setShuffleMode(@NonNull Playlist.ShuffleMode mode, @Nullable String msg) {
      if (currentPlaylist != null) {
         currentPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            currentPlaylist.shuffle();
         }
      }
      Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
      if (p != null) {
         p.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (currentPlaylist != null ? !p.hasSameOrder(currentPlaylist) : true) {
               // Rebuild the list order array.
               p.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            // commit writes the preference to storage before returning.
            editor.commit();
         }
      }
      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }
   /**
    * OFF shows the plain repeat icon in indicatorColor, ONE_TRACK shows the repeat-one icon in
    * themeColor, and ALL_TRACKS shows the plain icon in themeColor. The final setColorFilter
    * decides the tint for all three named modes.
    */
   private void updateRepeatIndicator(@NonNull Playlist.RepeatMode mode) {
      ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null) {
         int color;
         switch (mode) {
            case OFF:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = indicatorColor;
               break;
            case ONE_TRACK:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = themeColor;
               break;
            case ALL_TRACKS:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               color = themeColor;
               break;
            default:
               indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }
   /**
    * Sets the mode on the service first, then on the activity's playlist. It then redraws the
    * indicator and stores the name under REPEAT_MODE, the key that getRepeatMode reads first.
    */
   private void setRepeatMode(@NonNull Playlist.RepeatMode mode, @Nullable String msg) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (currentPlaylist != null) {
         currentPlaylist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (msg != null && msg.length() > 0) {
         showToast(msg);
      }
   }

   /** Shows a confirmation dialog. **/
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      // OK and Cancel share one click listener, which tells them apart by the which argument; the
      // separate cancel listener covers a dismissal by back press or a touch outside.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /** Shows either the play or the pause button. **/
   private void updatePlayControls(boolean isPlaying) {
      // The pause button shows only when the service is playing and its playlist matches this
      // activity's; while another list plays, this screen keeps showing its play button.
      boolean playing = isPlaying && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   /** Returns whether the link differs from the last one that failed. **/
   private boolean hasNewHtml(@Nullable String link) {
      // Returns false for a null link or for one equal to lastBadHtml. Any other link counts as
      // new, which includes every link while lastBadHtml is null.
      boolean newHtml = (link != null && !link.equals(lastBadHtml));
      return newHtml;
   }

   /** Checks whether the cached file for the link exists. **/
   private boolean isCacheFilePresent(String uri) {
      // Returns false without a cache service reference, or for a null or empty uri; otherwise it
      // checks whether a file exists at the path the cache service maps the uri to.
      return audioCacheService != null && uri != null && uri.length() > 0
         && new File(audioCacheService.getFilePath(uri)).exists();
   }

   /** Hands the new playlist to the service, keeping the current track where possible. **/
   private void mergeServicePlaylist(Playlist playlist) {
      // At both call sites, currentPlaylist has already been replaced by the incoming list. When
      // the service holds a list that is not equal to it, that service list must still match the
      // incoming one, or nothing is handed over. The playback state is then copied across, and the
      // list is handed to the service with startIndex 0.
      if (audioService != null && playlist != null) {
         Playlist p = audioService.getPlaylist();
         if (p != null) {
            Playlist.prepare();
            // A service list equal to currentPlaylist needs no index transfer; only its playback
            // state is copied.
            if (!p.isEqualTo(currentPlaylist)) {
               if (!p.matches(playlist)) {
                  return;
               }
               // Suppose the service list's index 3 holds the service's current item: then 3 is
               // used. If the index is -1 or points elsewhere, the current item is looked up in
               // the incoming list, first as the same item and then by uri; when the service has
               // no current item, the result is -1.
               int index = p.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = playlist.indexOf(currentItem);
                     if (index == -1) {
                        index = playlist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // An index outside the incoming list leaves the list's current index unchanged.
               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }
            playlist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
      }
   }

   /** Helper to reuse a toast for overlapping short messages. **/
   private void showToast(@Nullable String msg) {
      // One Toast instance is reused, so a new message replaces the text on screen instead of
      // queueing another toast behind it.
      if (msg != null && msg.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText( Audio230346.this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /** Applies the theme base color to all tinted items. **/
   private void applyColors(int themeBaseColor) {
      // -1 means no base color was supplied. The theme color then comes from the text color of the
      // toolbar theme, and it keeps its previous value if that theme attribute does not resolve.
      // indicatorColor is the inactive variant of themeColor under the toolbar theme, or
      // themeColor itself without one. The player buttons and text labels take themeColor, and the
      // shuffle and repeat indicators take indicatorColor.
      if (themeBaseColor == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
         }
      } else {
         themeColor = themeBaseColor;
      }
      indicatorColor = themeColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         indicatorColor = ThemeUtils.getInactiveColor(
            ThemeUtils.getThemedContext(this, toolbarTheme),
            themeColor
         );
      }

      // Player button colors
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      // Track title color
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(themeColor);
      }

      // Time label colors
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(themeColor);
      }

      // prev/next
      ImageView previous = (ImageView) findViewById(R.id.prev);
      if (previous != null) {
         previous.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
      }

      // shuffle/repeat
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(themeColor);
      }
   }

   /** Sets a sound item as the phone's ringtone, notification sound, or alarm sound. **/
   private void setAsRingtone(int position, int type) {
      // Must have external storage.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         // Must have playlist.
         if (currentPlaylist != null) {
            // Each failed check ends in a long toast: external storage not mounted, no playlist,
            // no item at the position, a live stream, or a ringtone request without phone service.
            // SetRingtoneService is started with the item, the playlist folder and the
            // RingtoneManager type only when all checks pass. isValidIndex guards getItem, so a
            // position it rejects gives the selected-item error.
            AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
            // Must have selected item.
            if (item != null) {
               // Live streams can't be set.
               if (item.type.isLive()) {
                  Toast.makeText(
                     this,
                     getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                     Toast.LENGTH_LONG
                  ).show();
               } else {
                  // Check phone service if we are setting as ringtone.
                  if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                     ).show();
                  } else {
                     Intent intent = new Intent(this, SetRingtoneService.class);

                     intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", (Parcelable) item);
                     intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                     intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", (int) type
                                    );

                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(
                  this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG
               ).show();
            }
         } else {
            Toast.makeText(
               this,
               R.string.error_no_playlist,
               Toast.LENGTH_LONG
            ).show();
         }
      } else {
         Toast.makeText(
            this,
            getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
            Toast.LENGTH_LONG
         ).show();
      }
   }

   /** Show item total time on the seek bar view. **/
   private void setTotalTimeText(String t) {
      // Caches the view on first use; if the view is missing, the call does nothing.
      if (timeTotal == null) {
         timeTotal = (TextView) findViewById(R.id.time_total);
      }
      if (timeTotal != null) {
         timeTotal.setText(t);
      }
   }

   /** Write settings permission helper. **/
   private void requestWriteSettingsPermission(int type, int position) {
      // Save call parameters for use in the settings result callback.
      pendingType = type;
      // OK opens the system screen that grants this package permission to modify system settings,
      // using request code 50. On return, onActivityResult checks canWriteSettings and, if the
      // permission is granted, continues into requestStoragePermission with the saved pair. Any
      // other outcome of the dialog clears the pair.
      pendingPosition = position;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public final
            void onClick(DialogInterface dialog, int which) {
               switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingType = -1;
                     pendingPosition = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package name in the data uri opens the settings screen for this app.
                     intent.setData(Uri.parse("package:" +
                           "com.torlavo.kpopringtones.notificationskpopmobile"
                  ));
                     Audio230346.this.startActivityForResult(intent,50);
                     break;
                  default:
                     pendingType = -1;
                     pendingPosition = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public final
            void onCancel(DialogInterface dialog) {
               pendingType = -1;
               pendingPosition = -1;
            }
         }
      );
   }

   /** Show item elapsed time on the seek bar view. **/
   private void setCurrentTimeText(String t) {
      // Same lazy lookup as setTotalTimeText; the blink timer toggles this same view.
      if (timeCurrent == null) {
         timeCurrent = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrent != null) {
         timeCurrent.setText(t);
      }
   }

   /** Starts playing the track at the given position. **/
   private void playTrack(int position) {
      // The row must resolve through the adapter and a service reference must exist; otherwise
      // only the current index moves. The playlist is handed over, a play action carrying
      // TRACK_INDEX is started, and trackTitle is cleared so that the next refreshPlayerUi loads
      // the new title. When not bound, the same intent is used to bind, and the refresh is left to
      // onServiceConnected.
      if (currentPlaylist != null) {
         currentPlaylist.setCurrentIndex(position);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
         audioService.setPlaylist(currentPlaylist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
         startService(intent);
         trackTitle = null;
         if (!serviceBound) {
            serviceBindingRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlayerUi();
      }
   }

   /**
    * @return Event analytics name. (The class name lowercase with an
    *         appended "_event"). **/
   private static String getEventName() {
      // Returns audio_event.
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Utility method for getting the name of the selected ringtone type.
    **/
   private String getTypeLabel(int type) {
      // Only the three RingtoneManager types have labels; any other value throws
      // IllegalArgumentException, so callers must pass one of them.
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
   }

   /** Show status text on the seek bar view. **/
   private void setTrackTitle(String s) {
      // statusText is updated before the lookup, so it is saved in the instance state even when
      // the view is absent.
      statusText = s;
      if (trackTitle == null) {
         trackTitle = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitle != null) {
         trackTitle.setText(s);
      }
   }

   /** Expand the playlist. **/
   private void expandPlaylist() {
      // Builds a playlist from an expander given the id, the current modes and the class name,
      // registers it as the manager's current playlist, then asks the manager to expand the
      // resource arrays and save the result. startRefresh shows progress until the
      // PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status reaches stopRefresh.
      Intent intent = new Intent( "com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.action.EXPAND",
                                  null,
                                  getApplicationContext(),
                                  Audio230346_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

      expander.id = "Audio230346/playlist_712534_617121_230346";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();

      Audio230346_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio230346_track_files
      );
      intent.putExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio230346_track_titles
      );
      intent.putExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio230346_track_descriptions
      );
      intent.putExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio230346_track_types
      );
      intent.putExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
         "Audio230346_playlist.json"
      );
      intent.putExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true
      );

      startService(intent);

      startRefresh();
   }

   /**
    * Sets up the list adapter and scroll position.
    **/
   private void setupList() {
      // Does nothing without a recycler view. The adapter is created once, with this activity as
      // both its click listener and its context menu listener; later calls only swap in the
      // current playlist. The scroll position comes from listIndex in the activity's own
      // preferences, the value that savePositionState writes, and defaults to row 0.
      if (recyclerView == null) {
         return;
      }

      // Create the adapter on first use.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(
            new PlaylistAdapter(
               this,
               (PlaylistAdapter.ItemClickListener)this,
               (PlaylistAdapter.ContextMenuListener)this,
               currentPlaylist,
               R.layout.audio_list_row_audio230346
            )
         );
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(currentPlaylist);
         }
      }

      // Scroll to the saved position.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int pos = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(pos);
         }
      }

      // Same once-per-creation auto-play rule as in onServiceConnected; whichever of the two first
      // sees both a playlist and a service applies it.
      if (pendingAutoPlay && currentPlaylist != null && audioService != null) {
         boolean sameList = currentPlaylist.matches(audioService.getPlaylist());
         if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(0);
         }
         pendingAutoPlay = false;
      }
   }

   /** Gets the shared preferences. **/
   private SharedPreferences getPrefs() {
      // A named preferences file that holds the shuffle and repeat modes; the list position and
      // player state go to the activity's own preferences through getPreferences instead.
      return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
   }

   /** Reads the repeat mode pref, or falls back to the playlist or player setting. **/
   @NonNull
   private Playlist.RepeatMode getRepeatMode() {
      // Enum.valueOf returns a constant or throws, so the playlist and service fallbacks are
      // reached only if getPrefs returns null. A missing key yields OFF, and a stored name that is
      // not a RepeatMode constant throws IllegalArgumentException.
      SharedPreferences prefs = getPrefs();
      Playlist.RepeatMode repeat = null;
      if (prefs != null) {
         repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (repeat == null) {
         if (currentPlaylist != null) {
            repeat = currentPlaylist.repeatMode;
         } else {
            repeat = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
         }
      }
      return repeat;
   }

   /** Reads the shuffle mode pref, or falls back to the playlist or player setting. **/
   @NonNull
   private Playlist.ShuffleMode getShuffleMode() {
      // Same lookup as getRepeatMode, using the key PLAYLIST_MODE and the default SEQUENTIAL.
      SharedPreferences prefs = getPrefs();
      Playlist.ShuffleMode shuffle = null;
      if (prefs != null) {
         shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffle == null) {
         if (currentPlaylist != null) {
            shuffle = currentPlaylist.shuffleMode;
         } else {
            shuffle = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffle;
   }

   /** Save the current index of the top visible list row,
   *   and other user interface state. **/
   private void savePositionState() {
      // Records the first completely visible row, or 0 when no row is completely visible, plus the
      // playlist's playback state name and current index when a playlist exists. Nothing is
      // written without a layout manager.
      int firstPos;
      if (layoutManager != null) {
         firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstPos == -1) {
            firstPos = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstPos);
               if (currentPlaylist != null) {
                  editor.putString("playerState",   currentPlaylist.playbackState.name());
                  editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /** @return True if the active service has the current playlist playing. **/
   private boolean isPlayingThisPlaylist() {
      // Uses matches rather than identity, so it is true whenever the service holds an equivalent
      // list, whether playing or not. It gates broadcast handling, the play/pause display and the
      // routing of prev and next.
      boolean same = ((audioService != null)
                       && (currentPlaylist != null)
                       && (currentPlaylist.matches(audioService.getPlaylist())));
      return same;
   }

   /**
    * Helper to determine if we have phone service.
    **/
   private boolean hasPhoneService() {
      // A missing telephony manager counts as having phone service; only an explicit
      // PHONE_TYPE_NONE returns false.
      boolean hasPhoneService = false;
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ) {
         hasPhoneService = true;
      }
      return hasPhoneService;
   }

   /**
    * Helper to signal that refresh is beginning.
    **/
   private void startRefresh() {
      // Handle the refresh icon.
      if (refreshMenuItem != null) {
         // When the refresh item is present, its action view is expanded now. Otherwise
         // startProgressWhenReady is set, so that onCreateOptionsMenu starts the progress once the
         // item exists; the flag survives recreation through the saved state.
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }

   /**
    * Helper to signal that refresh is complete.
    **/
   private void stopRefresh() {
      // Handle the refresh icon.
      if (refreshMenuItem != null) {
         // Collapses the refresh action view if the item exists, and drops any start that was
         // still waiting for the menu.
         MenuItem mi = refreshMenuItem;
         if (mi != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mi);
         }
      }
      startProgressWhenReady = false;
   }

   /**
    * Update the seek bar controls.
    **/
   private void refreshPlayerUi() {
      // The seek bar is looked up on every call because onStop clears the reference. It is enabled
      // only when the service plays this activity's playlist, and its values come from the service
      // only once the track is prepared.
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            AudioService service = audioService;
            if (service.isPrepared()) {
               // The maximum is the track duration, so the seek bar's progress uses the same time
               // unit as the service's positions.
               seekBar.setMax(service.getDuration());

               // The title is taken from the service only while trackTitle is null, the state that
               // playTrack and onStop leave behind.
               if (trackTitle == null) {
                  setTrackTitle(service.getNowPlayingText());
               }

               String line;
               int pos = service.getPosition();
               // -1 means the service has no position, so the bar and label show the start.
               if (pos != -1) {
                  seekBar.setProgress(pos);
                  line = TimeFormatter.format(pos);
               } else {
                  seekBar.setProgress(0);
                  line = "0:00";
               }
               setCurrentTimeText(line);

               int total = service.getDuration();
               line = total != -1 ? TimeFormatter.format(total) : "0:00";
               setTotalTimeText(line);

               // Starts the once-per-second progress loop only while playing.
               if (service.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }

            // Initialize the progress bar change handler.
            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener() {
                  // Only user drags seek, and only while the service still plays this list; the
                  // time label follows the drag either way. setProgress calls from the updater
                  // arrive with fromuser false and are ignored here.
                  @Override
                  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromuser) {
                     if (fromuser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        String line = TimeFormatter.format(progress);
                        setCurrentTimeText(line);
                     }
                  }

                  @Override
                  public final void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public final void onStopTrackingTouch(SeekBar seekBar) {
                  }
               }
            );
            updatePlayControls(audioService.isPlaying());
         } else {
            // Without a service, or while another list plays, the bar is disabled and keeps its
            // previous values.
            seekBar.setEnabled(false);
         }
      }
   }

   /** Helper to save the playlist file. **/
   private void savePlaylistFile() {
      // The playlist reaches the manager through setCurrentPlaylist rather than as an intent
      // extra; only the file name travels with the SAVE action.
      Intent intent = new Intent(
         "com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.action.SAVE",
         null,
         Audio230346.this,
         Audio230346_PlaylistManager.class
      );

      intent.putExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
         "Audio230346_playlist.json"
      );

      Audio230346_PlaylistManager.setCurrentPlaylist(currentPlaylist);

      startService(intent);
   }

   /**
    * Handler to be invoked when an item is tapped: plays the item.
    **/
   @Override
   public final
   void onItemClick(int position) {
      // Negative positions are ignored.
      if (position < 0) { return; }

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Builds the context menu for a list item.
    *
    * @param menu     The context menu that is being built
    * @param position The position of the list item for which the context
    *                 menu is being built
    */
   @Override
   public final
   void onCreateContextMenu(ContextMenu menu, int position) {
      // Each menu item's id is the row position and its group id is the action, which
      // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
      // For row 5, choosing the alarm sound gives group 3 and item id 5. Track info is offered
      // only for an existing item, the ringtone only where there is phone service, and the rest
      // according to the show flags.
      if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
         return;
      }

      // Get the item.
      AudioItem item = currentPlaylist.getItem(position);
      if (item != null) {
         menu.setHeaderTitle(item.title);
         // Track info.
         menu.add(
            6,
            position, 0,
            R.string.audio_context_menu_track_info
         );
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Add the 'Set as ringtone' menu item only if there is phone service.
      if (showRingtoneOption && hasPhoneService()) {
         menu.add(
            1,
            position, 0,
            R.string.audio_context_menu_ringtone
         );
      }

      if (showNotificationOption) {
         menu.add(
            2,
            position, 0,
            R.string.audio_context_menu_notification_sound
         );
      }

      if (showAlarmOption) {
         menu.add(
            3,
            position, 0,
            R.string.audio_context_menu_alarm_sound
         );
      }

      if (showShareOption) {
         menu.add(
            4,
            position, 0,
            R.string.audio_context_menu_share
         );
      }
   }

   /**
    * Gets the title used for activity-related analytics.
    **/
   @Override
   protected
   String getActivityTitleForAnalytics() {
      return getString(R.string.Audio230346_activity_title);
   }

   /**
    * Gets the type used for activity-related analytics.
    **/
   @Override
   protected
   String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /**
    * Gets whether we handle custom window color.
    *
    * @return Whether we handle custom window color.
    **/
   @Override
   protected
   boolean getHandleCustomWindowColor() {
      return false;
   }

   /**
    * Gets the parent class names of this Activity.
    **/
   @Override
   public
   String[] getParentClassNamesArray() {
      // Parent activity classes come from a string array resource.
      String[] classes = getResources().getStringArray(R.array.activity_000_classes);

      return classes;
   }

   /**
    * This is not a detail activity.
    **/
   @Override
   protected
   boolean isDetailActivity() {
      return false;
   }

   /**
    * Gets whether the parent of this activity can be reached.
    **/
   @Override
   protected
   boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * Gets whether toolbar is enabled for this activity.
    *
    * @return Whether toolbar is enabled for this activity.
    **/
   @Override
   protected
   boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Handles the result of the write settings screen.
    **/
   @Override
   protected
   void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Request code 50 belongs to the write-settings screen opened from
      // requestWriteSettingsPermission. If the permission is now held and a choice is pending, the
      // flow continues with the storage check; otherwise the pending choice is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingType != -1 && pendingPosition != -1) {
               // Continue with the storage permission request.
               requestStoragePermission(pendingType, pendingPosition);
            }
         } else {
            pendingType = -1;
            pendingPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public
   void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Responds to player control clicks.
    **/
   @Override
   public
   void onClick(View view) {
      // Play hands the playlist to the service and starts it at the playlist's current index, or
      // at 0 without a playlist. Prev and next go to the service only when it plays this list;
      // otherwise they just move the activity's current index and redraw the rows. The shuffle
      // indicator toggles, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
      // OFF.
      if (view == null) { return; }

      if (view.getId() == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", (int) 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();
         }

      } else if (view.getId() == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (view.getId() == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      } else if (view.getId() == R.id.prev) {
         // If the service plays this list, use the previous intent.
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         } else {
            if (currentPlaylist != null) {
               currentPlaylist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG
               ).show();
            }
         }
      } else if (view.getId() == R.id.next) {
         // If the service plays this list, use the next intent.
         if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         } else {
            if (currentPlaylist != null) {
               currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG
               ).show();
            }
         }
      } else if (view.getId() == R.id.indicator_shuffle) {
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      } else if (view.getId() == R.id.indicator_repeat) {
         Playlist.RepeatMode repeat = getRepeatMode();
         switch (repeat) {
            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
            default:
               break;
         }
      }
   }

   /**
    * Handles the context menu choices for a list item. The item id of
    * the menu choice is the list position.
    */
   @Override
   public
   boolean onContextItemSelected( MenuItem item) {
      // The item id holds the row position set in onCreateContextMenu; -1 marks an item not built
      // there, and the base class handles it.
      int position = item.getItemId();
      if (position == -1) { return super.onContextItemSelected(item); }

      int groupId = item.getGroupId();
      // Track info opens the progress dialog; onPrepareDialog then reads trackInfoItem and starts
      // the fetch that ends in showTrackInfo.
      if (groupId == 6) {
         // Track info.
         if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(position);
            if (audioItem != null) {
               audioItem.type.isLive();
               trackInfoItem = audioItem;
               showDialog(3);
            }
         }
         return true;
      }

      // Groups 1 to 3 set a sound. With the write-settings permission, the storage step runs at
      // once; otherwise the write-settings dialog comes first and onActivityResult resumes the
      // flow. When a show flag is off, the break leads to the final return true, so the selection
      // is still consumed.
      switch (groupId) {
         case 1:
            if (showRingtoneOption) {
               if (canWriteSettings()) {
                  requestStoragePermission(1, position);
                  return true;
               } else {
                  requestWriteSettingsPermission(1, position);
                  return true;
               }
            }
            break;
         case 2:
            if (showNotificationOption) {
               if (canWriteSettings()) {
                  requestStoragePermission(2, position);
                  return true;
               } else {
                  requestWriteSettingsPermission(2, position);
                  return true;
               }
            }
            break;
         case 3:
            if (showAlarmOption) {
               if (canWriteSettings()) {
                  requestStoragePermission(3, position);
                  return true;
               } else {
                  requestWriteSettingsPermission(3, position);
                  return true;
               }
            }
            break;
         case 4:
            if (showShareOption) {
               // Share sends the item's now-playing text as plain text; the fallback from
               // AppColors.getLabel with accentColor applies only when that text is empty.
               Intent sendIntent = null;
               if (currentPlaylist != null) {
                  AudioItem audioItem = currentPlaylist.getItem(position);
                  if (audioItem != null) {
                     String text = buildNowPlayingText(audioItem);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                     }
                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                  } else {
                     Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                     ).show();
                  }
               } else {
                  Toast.makeText(
                     this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG
                  ).show();
               }

               if (sendIntent != null) {
                  startActivity(sendIntent);
                  return true;
               }
            }
            break;

         // Downloads with AUTOPLAY true. With a cache service reference, the service is called
         // directly with the same true flag; otherwise it is started with a DOWNLOAD intent. Live
         // items and non-cacheable items are skipped.
         case 11: {
            // Download to the cache and play when ready.
            if (currentPlaylist != null) {
               AudioItem audioItem = currentPlaylist.getItem(position);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.uri, false, true);
                  } else {
                     Intent intent = new Intent(
                        "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                     );
                     intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                     intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                     startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         }

         // Same as the previous case, but with AUTOPLAY false.
         case 12: {
            // Download to the cache without playing.
            if (currentPlaylist != null) {
               AudioItem audioItem = currentPlaylist.getItem(position);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.uri, false, false);
                     return true;
                  }
                  Intent intent = new Intent(
                     "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                     null,
                     getApplicationContext(),
                     AudioCacheService.class
                  );
                  intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                  startService(intent);
                  return true;
               }
            }
            break;
         }

         // Cancelling needs the cache service reference; this case has no intent fallback.
         case 13: {
            if (currentPlaylist != null && audioCacheService != null) {
               AudioItem audioItem = currentPlaylist.getItem(position);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.uri);
                  return true;
               }
            }
            break;
         }

         // Both groups play the row, as a tap on it does.
         case 14:
         case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

         // Pause and stop act only when the row is the current track of the service's list, so a
         // menu built for any other row does nothing.
         case 16: {
            if (audioService != null && currentPlaylist != null
                  && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
               return true;
            }
            break;
         }

         case 17: {
            if (audioService != null && currentPlaylist != null
                  && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
               return true;
            }
            break;
         }

         // Restart: for the current track of the service's list, the player seeks to 0 and, when a
         // cache service exists, the item's version is reset to 0. For any other row, only the
         // version reset applies, and it needs the cache service. The rows are redrawn when
         // something changed.
         case 18: {
            boolean success = false;
            if (audioService != null && currentPlaylist != null) {
               if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setItemVersion(currentPlaylist.getUri(position), 0);
                  }
                  success = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setItemVersion(currentPlaylist.getUri(position), 0);
                  success = true;
               }
               if (success) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         }

         // Deletes the cached file, directly through the cache service when one is present,
         // otherwise through a DELETE intent.
         case 19: {
            if (currentPlaylist != null) {
               AudioItem audioItem = currentPlaylist.getItem(position);
               if (audioItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCachedFile(audioItem.uri);
                     return true;
                  }
                  Intent intent = new Intent(
                     "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                     null,
                     getApplicationContext(),
                     AudioCacheService.class
                  );
                  intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                  startService(intent);
                  return true;
               }
            }
            break;
         }

         default:
            return super.onContextItemSelected(item);
      }
      // Reached after any break, including cases that did nothing, so every handled group consumes
      // the selection.
      return true;
   }

   /**
    * Sets up the player controls, the list and the playlist.
    *
    * @param savedInstanceState If the activity is being re-initialized
    *                           after previously being shut down then this Bundle contains the
    *                           most recent data it supplied in {@link #onSaveInstanceState}.
    *                           Otherwise this parameter is null.
    **/
   @Override
   public
   void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio230346_activity_title);

      // The stub is inflated with the music_controls layout; setInflatedId(View.NO_ID) keeps the
      // id that layout gives its root on the inflated view.
      ViewStub playerStub1 = (ViewStub) findViewById(R.id.music_controls);
      if (playerStub1 != null) {
         playerStub1.setLayoutResource(R.layout.music_controls);
         playerStub1.setInflatedId(View.NO_ID);
         View view = playerStub1.inflate();
         if (view == null) {
            playerStub1.setVisibility(View.GONE);
         }
      }

      // The play, pause, prev, next, shuffle and repeat views get this activity as their click
      // listener.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // Prepare the layout.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The recycler view's own size does not depend on its contents.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // accentColor feeds the share text fallback through AppColors.getLabel; -1 means it has not
      // been set yet.
      if (accentColor == -1) {
         accentColor = AppColors.getDefaultColor(this);
      }

      // scanning is true when the restored state carries a track info item, meaning a fetch was
      // under way before recreation.
      boolean scanning = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            scanning = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      // Auto play only when not restoring a saved state.
      pendingAutoPlay = savedInstanceState == null;

      // When the manager is not already loading, the activity decides here how to obtain the
      // playlist. Otherwise the restored flags stand, and only a running expansion restarts the
      // refresh indicator.
      boolean isExpandable = Audio230346_PlaylistManager.isLoading(this);
      if (!isExpandable) {
         playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio230346_track_types,
            R.array.Audio230346_track_files
         );
         // An expandable list is loaded through the manager service, with a maximum age of 0 when
         // a track info dialog or a fetch was pending, otherwise one day (24 * 60 * 60 * 1000 =
         // 86,400,000 ms).
         if (playlistExpandable) {
            needRefreshAction = true;

            saveAndLoadPlaylist((showingTrackInfo || scanning)  ?  0  :  24 * 60 * 60 * 1000);
         } else {
            // Build the playlist from the static playlist items.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.id = "Audio230346/playlist_712534_617121_230346";

            // A static list is built from the four resource arrays and shown at once; no manager
            // broadcast is involved.
            Playlist.PlaylistExpander expander2 = expander.fromResources(
               this,
               R.array.Audio230346_track_files,
               R.array.Audio230346_track_titles,
               R.array.Audio230346_track_descriptions,
               R.array.Audio230346_track_types
            );

            expander2.source = Playlist.PlaylistSource.AUTOMATIC;
            expander2.shuffleMode = getShuffleMode();
            expander2.repeatMode = getRepeatMode();
            expander2.className = getClass().getName();

            currentPlaylist = expander2.build();

            setupList();
         }
      } else {
         if (savedInstanceState == null) {
            // Without saved state, both flags take the isExpandable result through a chained
            // assignment.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(
               this,
               R.array.Audio230346_track_types,
               R.array.Audio230346_track_files
            );
         }
         if (Audio230346_PlaylistManager.isExpanding(this)) {
            startRefresh();
         }
      }

      // Set output stream to audio for hardware volume keys.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Initialize ad content layout.
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      // Loads a banner into the content ad layout.
      AdManager.loadBanner(this, contentAdLayout);

      // Capture the current rotation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // Stored once; it stays -1 without a display.
         lastRotation = display.getRotation();
      }
      // -1 makes applyColors derive the colors from the toolbar theme until onToolbarSwatchReady
      // supplies a base color.
      applyColors(-1);
   }

   /**
    * Creates the track info dialog and the progress dialog.
    **/
   @Override
   protected
   Dialog onCreateDialog(int id) {
      // Dialog 2 is the track info dialog; its OK and cancel clear showingTrackInfo so the dialog
      // is no longer recorded as open. Dialog 3 is an indeterminate progress dialog; cancelling it
      // aborts the fetch and removes the dialog, so the next showDialog(3) builds and prepares it
      // anew. Other ids go to the base class.
      Dialog dialog = null;
      LayoutInflater inflater = null;
      switch (id) {
         case 2:
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  showingTrackInfo = false;
               }
            }
            )
               .setOnCancelListener( new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
               }
            }
            )
               .create();
            break;
         case 3:
            // Prepare the progress dialog.
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        Audio230346.this.removeDialog(3);
                     }
                  }
               }
            );
            break;
         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   /**
    * Initialize the contents of the Activity's standard options menu.
    *
    * @param menu The options menu in which you place your items.
    * @return You must return true for the menu to be displayed;
    * if you return false it will not be shown.
    *
    * @see #onPrepareOptionsMenu
    */
   @Override
   public
   boolean onCreateOptionsMenu(Menu menu) {
      // The share item is pinned to the toolbar with its icon only when showShareAction is set,
      // and removed otherwise. The refresh item is kept, with its reference stored for
      // startRefresh and stopRefresh, only when needRefreshAction is set; a start that was waiting
      // for the item is applied now.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (showShareAction) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
               }
         }
      } else {
         menu.removeItem(R.id.share);
      }


      if (needRefreshAction) {
         // Keep a reference to the refresh menu item to allow later
         // animations.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefresh();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Invoked on a delayed timer to load the content ad.
    **/
   @Override
   public
   void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, contentAdLayout);
   }

   @Override
   protected
   void onDestroy() {
      // Stops the blink timer and cancels a running fetch; the binding and the receivers were
      // already released in onStop. The service reference is dropped last.
      super.onDestroy();
      blinkTimer.stop();

      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      trackInfoItem = null;

      audioService = null;
   }

   /**
    * This hook is called whenever an item in the options menu is selected.
    *
    * @param item The menu item that was selected.
    * @return Return false to allow normal menu processing to proceed, true to consume it here.
    */
   @Override
   public
   boolean onOptionsItemSelected(MenuItem item) {
      // didSomething starts true, and cases that set it to false also pass the item on to the base
      // class. The shuffle cases apply the mode and still pass the item on; the repeat cases pass
      // it on only when there is no playlist.
      boolean didSomething = true;
      switch (item.getItemId()) {
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            didSomething = false;
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            didSomething = false;
            break;
         }
         case R.id.repeat_mode_off: {
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
               didSomething = false;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
               didSomething = false;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (currentPlaylist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
               didSomething = false;
            }
            break;
         }
         case R.id.share: {
            // Share the current or pending track.
            String text = "";
            // A prepared player supplies the text: its now-playing title unless that equals the
            // no_track string, followed by the current item's link. Otherwise the activity
            // playlist's current item is used, and an empty result falls back to the
            // AppColors.getLabel text.
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0) {
                  if (!title.equals(getString(R.string.no_track))) {
                     text = getString(R.string.listening_to, title);
                  }
               }
               AudioItem item1 = audioService.getCurrentItem();
               if (item1 != null && item1.hasUrl()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += item1.uri;
               }
            } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
               text = buildNowPlayingText(currentPlaylist.getCurrentItem());
            }

            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(sendIntent);
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case R.id.refresh:
            // The list position is saved before expanding, so setupList can restore it when the
            // expanded list arrives.
            savePositionState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.goto_current_track:
            // Shows only the no-current-track message.
            Toast.makeText(
               this,
               R.string.no_current_track,
               Toast.LENGTH_LONG
            ).show();
            break;
         default: {
            // Let the base class handle it.
            didSomething = false;
            break;
         }
      }
      if (!didSomething) {
         if (super.onOptionsItemSelected(item)) {
            didSomething = true;
         }
      }
      return didSomething;
   }

   @Override
   protected
   void onUserLeaveHint() {
   }

   @Override
   protected
   void onPause() {
      // The list position and player state are saved each time the activity leaves the foreground.
      super.onPause();

      // Save the list position and player state.
      savePositionState();

      // retainingInstance is set by onRetainCustomNonConfigurationInstance and reset on every
      // pause.
      retainingInstance = false;
   }

   @Override
   protected
   void onPrepareDialog(int id, Dialog prepDialog) {
      // For dialog 2, each of the five sections (artist, album, year, stream statistics,
      // description) has a heading, a line view and a text view; they are shown and filled when
      // the section's text is non-empty and hidden otherwise. For dialog 3 the fetch is started:
      // live items get stream metadata, asset items are read through an asset file descriptor, and
      // other items are read as files.
      super.onPrepareDialog(id, prepDialog);

      if (id == 2) {
         // Populate the dialog.
         if (showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
               String titleText = trackInfoTitle;
               // A null or empty title is replaced by the no-title text.
               if (titleText == null || titleText.length() == 0) {
                  titleText = getString(R.string.track_has_no_title);
               }
               title.setText(titleText);
            }

            // Show/hide and populate artist text.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artist != null) {
                  artist.setText(trackInfoArtist);
                  artist.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artist != null) {
                  artist.setVisibility(View.GONE);
               }
            }

            // Show/hide and populate album text.
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (album != null) {
                  album.setText(trackInfoAlbum);
                  album.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (album != null) {
                  album.setVisibility(View.GONE);
               }
            }

            // Show/hide and populate year text.
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (year != null) {
                  year.setText(trackInfoYear);
                  year.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (year != null) {
                  year.setVisibility(View.GONE);
               }
            }

            // Show/hide and populate shoutcast text.
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcast != null) {
                  shoutcast.setText(trackInfoShoutcast);
                  shoutcast.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcast != null) {
                  shoutcast.setVisibility(View.GONE);
               }
            }

            // Show/hide and populate description text.
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (description != null) {
                  description.setText(trackInfoDescription);
                  description.setVisibility(View.VISIBLE);
                  // Restore the saved scroll position.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  // The scroll is posted so it runs after the new text has been laid out;
                  // trackInfoScrollY is the offset saved before recreation, or 0 for a freshly
                  // filled dialog.
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     }
                     );
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (description != null) {
                  description.setVisibility(View.GONE);
               }
            }
         }
      } else  if (id == 3) {
         // Dialog 3 only shows progress while trackInfoItem's information is fetched; without an
         // item, it removes itself in a posted runnable.
         final AudioItem item = trackInfoItem;
         if (item != null) {
            // Run the background task to get the track info.
            if (item.type.isLive()) {
               // A live link equal to lastBadHtml is not fetched again; showTrackInfo gets
               // TrackInfo2.empty() and shows the title alone.
               if (hasNewHtml(item.uri)) {
                  trackInfoItem = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(item, info);
                     }
                  };
                  StreamMetadataTask task = new StreamMetadataTask(listener);
                  trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  showTrackInfo(item, TrackInfo2.empty());
               }
               return;
            }

            trackInfoItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
               @Override
               public void onTrackInfo(TrackInfo2 info) {
                  showTrackInfo(item, info);
               }
            };
            if (item.isAsset()) {
               // Read the track info from the asset file.
               AssetInfoTask task = new AssetInfoTask(listener);
               trackInfoTask = task;
               try {
                  String uri = item.uri;
                  String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                  // Asset paths are relative to the playlist folder: folder sounds and uri a.mp3
                  // open sounds/a.mp3, while a null or empty folder opens a.mp3 itself.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                  task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
               } catch (IOException e) {
                  // When the asset cannot be opened, the task is abandoned and the dialog is shown
                  // with null info, which gives only the title and the description.
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;
                  final Handler h = handler;
                  if (h != null) {
                     h.post(
                        new Runnable() {
                           @Override
                           public final void run() {
                              showTrackInfo(item, null);
                           }
                        }
                     );
                  }
               }
               return;
            }
            FileInfoTask task = new FileInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
         } else {
            final Handler h = handler;
            if (h != null) {
               h.post(
                  new Runnable() {
                     @Override
                     public final void run() {
                        removeDialog(3);
                     }
                  }
               );
            }
         }

      }
   }



   /**
    * Checks the current shuffle and repeat modes in their submenus.
    **/
   @Override
   public
   boolean onPrepareOptionsMenu( Menu menu) {
      // Checks the submenu items that match the saved modes; repeat modes other than ONE_TRACK and
      // ALL_TRACKS check the off item.
      boolean didSomething = false;

      // Check the shuffle menu setting.
      MenuItem submenu = menu.findItem(R.id.shuffle_mode);
      if (submenu != null) {
         SubMenu sub = submenu.getSubMenu();
         if (sub != null) {
            MenuItem checkItem = sub.findItem(
                                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                    R.id.shuffle_mode_off : R.id.shuffle_mode_on
                                 );
            if (checkItem != null) {
               checkItem.setChecked(true);
            }
         }
      }

      // Check the repeat menu setting.
      submenu = menu.findItem(R.id.repeat_mode);
      if (submenu != null) {
         SubMenu sub = submenu.getSubMenu();
         if (sub != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            int checkItemId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK: {
                  checkItemId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  checkItemId = R.id.repeat_mode_all;
                  break;
               }
               default:
                  break;
            }
            MenuItem checkItem = sub.findItem(checkItemId);
            if (checkItem != null) {
               checkItem.setChecked(true);
            }
         }
      }

      didSomething = super.onPrepareOptionsMenu(menu);
      return didSomething;
   }

   /**
    * Callback for the result from requesting permissions.
    **/
   @Override
   public
   void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      // The request code is the sound type set in requestStoragePermission, and only the first
      // grant result is checked. The pending pair is cleared afterwards in every case, including a
      // denial and codes the base class handles.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingType = -1;
      pendingPosition = -1;

   }

   @Override
   protected
   void onRestart() {
      // For an expandable list coming back from stop, an EXPANDED status triggers a new expansion,
      // and a SAVED status triggers a load that accepts a file up to one day old; other statuses
      // do nothing.
      super.onRestart();

      if (playlistExpandable) {
         // Update the playlist, in case the last save was long ago.
         AdManager.refresh();
         PlaylistStatus status = Audio230346_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            saveAndLoadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   protected
   void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected
   void onResume() {
      super.onResume();
   }

   @Override
   public
   Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being kept across a configuration change; onPause resets the
      // flag.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the track info dialog, refresh and status state.
    *
    * @param outState Bundle in which to place your saved state.
    */
   @Override
   public
   void onSaveInstanceState(Bundle outState) {
      // The keys written here are the ones onCreate reads back. The dialog's scroll offset is
      // taken from the live view only while the info dialog is showing; otherwise no offset is
      // written and onCreate restores 0.
      super.onSaveInstanceState(outState);

      // Present only while a fetch is under way; its absence tells onCreate that no fetch needs
      // resuming.
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);

      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   /**
    * Binds to the audio service and registers the receivers.
    **/
   @Override
   protected
   void onStart() {
      super.onStart();

      // Check preferences for player type.
      playerType = PodcastPreferences.getPlayerType(this);

      // serviceBindingRequested prevents a second bind while one is pending; onStop resets it
      // together with serviceBound. The cache service is bound whenever it is not already bound.
      if (!serviceBound && !serviceBindingRequested) {
         serviceBindingRequested = true;
         // Binding uses the START action with player type 0, and BIND_AUTO_CREATE creates the
         // service if it is not running.
         Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);

         intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered only while its reference is null, which onStop restores, so
      // each start registers each receiver once.
      if (audioServiceReceiver == null) {
         // Register the receiver for audio service broadcasts.
         IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         // Register the receiver for ringtone service broadcasts.
         IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }

      // Redraws with the current service reference; onServiceConnected redraws again when the bind
      // completes.
      refreshPlayerUi();
   }

   /**
    * Saves the playlist, unbinds the service and unregisters the receivers.
    **/
   @Override
   protected
   void onStop() {
      // An expandable playlist is saved through the manager unless a save is already running. The
      // sync task is cancelled, both services are unbound with their flags reset, and all three
      // receivers are unregistered, mirroring onStart. trackTitle and seekBar are cleared so that
      // refreshPlayerUi looks them up again and reloads the title, and any refresh progress is
      // stopped.
      super.onStop();

      // Save an expandable playlist unless a save is already running.
      if (playlistExpandable && !Audio230346_PlaylistManager.isSaving(this)) {
         savePlaylistFile();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound) {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBindingRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null) {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null) {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      trackTitle = null;
      seekBar = null;

      stopRefresh();
   }

   /**
    * Called when the toolbar swatch colors are known; applies them to
    * the player controls.
    **/
   @Override
   protected
   void onToolbarSwatchReady(int swatchColor, int baseColor) {
      // -1 means there is no swatch color; the controls' background is then left unchanged, but
      // the base color is still applied.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlsView != null) {
            musicControlsView.setBackgroundColor(toolbarColor);
         }
      }
      applyColors(baseColor);
   }

   @Override
   protected
   void setContentView() {
      setContentView(R.layout.audio_main);
   }

   /** Checks whether the app may write system settings. **/
   private boolean canWriteSettings() {
      // Settings.System.canWrite exists from API 23 (M); on earlier versions this method returns
      // true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      } else {
         return true;
      }
   }

   /**
    * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public
      void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   /**
    * Handles the PlaylistManager results. LOADED and EXPANDED both adopt the manager's current
    * playlist with the saved modes, merge it into the service, rebuild the list and redraw the
    * indicators. LOADED also saves the file back, refreshes the player UI and restarts blinking
    * for a paused player, while EXPANDED ends the refresh progress. NOT_LOADED starts an
    * expansion, and an ERROR carrying ERROR_EXPANDING ends the refresh progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public
      void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before currentPlaylist is replaced. It is true when the service has no
            // playlist or holds one matching the old list, so the service gets the new list below
            // only if it was not playing something else.
            boolean wasPlaying = (audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(currentPlaylist));
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();

            Playlist playlist = Audio230346_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeat;
               currentPlaylist.shuffleMode = shuffle;

               mergeServicePlaylist(currentPlaylist);

               setupList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded list is written back through the manager right away.
               savePlaylistFile();

               if (wasPlaying) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0;
               }

               refreshPlayerUi();
               if (audioService != null && isPlayingThisPlaylist()
                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }
               }
            }
         } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean wasPlaying = (audioService != null) &&
                                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(currentPlaylist));
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();

            Playlist playlist = Audio230346_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
               currentPlaylist = playlist;
               currentPlaylist.repeatMode = repeat;
               currentPlaylist.shuffleMode = shuffle;

               mergeServicePlaylist(currentPlaylist);

               setupList();

               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (wasPlaying) {
                  audioService.setPlaylist(currentPlaylist);
                  audioService.startIndex = 0;
               }
            }
            stopRefresh();
         } else if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230346.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Check the status.
            String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING: {
                     stopRefresh();
                     return;
                  }
                  default:
                     return;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public
      void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives the audio service's state, position, now-playing text, track and error broadcasts
    * that onStart registers it for.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /** Handler to receive intent information from the audio service. **/
      @Override
      public
      void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Every broadcast is ignored while the service's playlist does not match this activity's,
         // so playback of another list leaves this screen unchanged.
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
            intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

            // The STATE extra holds a PlaybackState name; valueOf throws for any other string.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
               // Preparing shows the pause button early and resets the time to 0:00, so the
               // previous track's position is not shown.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayControls(true);

                  // Stop blinking.
                  if (blinkTimer != null && timeCurrent != null) {
                     // The label is forced visible because the blink may have left it hidden.
                     blinkTimer.stop();
                     timeCurrent.setVisibility(View.VISIBLE);
                  }

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               // onStop may have cleared the seek bar reference, so it is looked up again here.
               // The title is blanked unless it already shows the no_track text.
               case Stopped: {
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  updatePlayControls(false);

                  // Stop blinking.
                  if (blinkTimer != null && timeCurrent != null) {
                     blinkTimer.stop();
                     timeCurrent.setVisibility(View.VISIBLE);
                  }

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               }
               // refreshPlayerUi reloads the duration and position and starts the progress loop.
               case Playing: {
                  refreshPlayerUi();
                  updatePlayControls(true);

                  // Stop blinking.
                  if (blinkTimer != null && timeCurrent != null) {
                     blinkTimer.stop();
                     timeCurrent.setVisibility(View.VISIBLE);
                  }

                  break;
               }
               // Only the paused state starts the blink; the progress loop stops by itself because
               // the player no longer reports playing.
               case Paused: {
                  updatePlayControls(false);

                  // Start blinking.
                  if (blinkTimer != null) {
                     blinkTimer.start();
                  }

                  break;
               }
               default:
                  break;
            }

            // The rows are redrawn after every state change, so the list reflects the new state of
            // the current item.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // SEEK_POSITION defaults to 0 when absent.
               int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            return;
         }

         if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Update the now playing text view.
            String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
            // An empty text shows no_track. A non-empty text while the player is stopped blanks
            // the title, unless the title already reads no_track, in which case the new text is
            // shown.
            if (nowPlayingText == null  ||  nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
               if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
            return;
         }

         if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
            return;
         }

         if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
            // An error message replaces the title.
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
            return;
         }
      }

   }

   /** Brings the cache item states in line with the player and the files. **/
   final class CacheSyncTask extends AsyncTask {
      /**
       * Activity whose playlist, cache service and player the task reads and updates; it must be
       * set before execute, since doInBackground reads it without a null check.
       */
      Audio230346 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         // Works only when there is both a playlist and a cache service. For each item in the
         // cache, the flag is cleared unless caching is enabled and the file still exists; queued
         // items are downloaded when auto-download is on; and PLAYING or STREAMING entries that
         // are not the player's current item become STOPPED. The player's current item then gets
         // STREAMING, PLAYING or PAUSED. Without a player, only the flag rule applies.
         Playlist playlist = activity.currentPlaylist;
         boolean dirty = false;
         if (playlist != null && activity.audioCacheService != null) {
            boolean removeStale = CachePreferences.isCacheEnabled();
            boolean queued = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null) {
               boolean sameService = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() takes the place of the
               // current item, so isCurrent compares against it, and sameService also blocks the
               // status update below.
               AudioItem currentItem = sameService ? activity.audioService.getCurrentItem() : AudioItem.empty();

               // Loop through the list until done or cancelled.
               int count = activity.currentPlaylist.size();
               // isCancelled is checked before each item, so onStop's cancel ends the loop at the
               // next item.
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem audioItem = activity.currentPlaylist.getItem(i);
                  if (audioItem != null) {
                     String uri = audioItem.uri;
                     boolean isCurrent = audioItem.matches(currentItem);

                     if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        // Clear the flag when the cached file is gone or not kept.
                        if (cacheItem.flagged && !(removeStale && activity.isCacheFilePresent(uri))) {
                           activity.audioCacheService.setFlag(uri, false);
                           dirty = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Auto-download of queued entries skips live and non-cacheable items and
                        // does not mark the result dirty.
                        if (queued && state == CacheItem.CacheState.QUEUED) {
                           if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                              activity.audioCacheService.download(audioItem.uri, false, false);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                              && (!sameService || !isCurrent)) {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           dirty = true;
                        }
                     }

                     if (sameService && isCurrent) {
                        // Update the status of the item to current player state.
                        CacheItem.CacheState status;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              status = CacheItem.CacheState.STREAMING;
                           } else {
                              status = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           // A current item that is neither playing nor paused keeps its status
                           // and does not mark the result dirty.
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           status = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setStatus(uri, status);
                        dirty = true;
                     }
                  }
               }
            } else {
               // Loop through the list until done or cancelled.
               int count = activity.currentPlaylist.size();
               for (int i = 0; i < count && !isCancelled(); i++) {
                  AudioItem item = activity.currentPlaylist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.audioCacheService.contains(uri)
                           && activity.audioCacheService.getItem(uri).flagged
                           && !(removeStale && activity.isCacheFilePresent(uri))) {
                        activity.audioCacheService.setFlag(uri, false);
                        dirty = true;
                     }
                  }
               }
            }
         } else if (activity.currentPlaylist != null) {
            AudioCacheService svc = activity.audioCacheService;
         }
         return new Boolean(dirty);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean signal = (Boolean) result;
         // Redraws only when the run was not cancelled, something changed and the recycler view
         // exists.
         if (!isCancelled() && signal && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

}
