/*
 * Runs a screen that lists a playlist of audio tracks, plays them through a bound AudioService and
 * lets the user set a track as ringtone, notification sound or alarm sound. onStart binds the
 * player and cache services and registers broadcast receivers, and onStop undoes all of it. The
 * receivers keep the seek bar, time labels, title and play/pause buttons in step with the service,
 * and adopt playlists that Audio230366_PlaylistManager loads, expands or saves in the background.
 * That manager hands playlists back through a static current-playlist slot and reports progress
 * with broadcasts. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * local and the service playlist. Track info dialogs are filled by background tasks whose
 * callbacks end in showTrackInfo or a tag listener.
 */
package com.torlavo.kpopringtones.notificationskpopmobile;

import android.Manifest;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio230366 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

 /**
  * Request codes 1 to 3 name the sound type to set. They double as runtime permission request
  * codes and are stored in pendingRequestCode, so onRequestPermissionsResult and onActivityResult
  * can tell which sound to set once permission arrives.
  */
 private static final int REQUEST_SAVE_RINGTONE = 1;
 private static final int REQUEST_SAVE_NOTIFICATION_SOUND = 2;
 private static final int REQUEST_SAVE_ALARM_SOUND = 3;
 /**
  * Used only as the activity result code for the system write-settings screen, and kept apart from
  * the sound codes 1 to 3 that travel through pendingRequestCode.
  */
 private static final int REQUEST_WRITE_SETTINGS = 50;

 /**
  * Ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog (3) is shown while
  * info is fetched, and is then removed and replaced by the info dialog (2).
  */
 private static final int DIALOG_TRACK_INFO = 2;
 private static final int DIALOG_GETTING_TRACK_INFO = 3;

 /**
  * Context menu group ids. onContextItemSelected dispatches on the group id, while the item id
  * carries the playlist position. onCreateContextMenu adds only groups 1 to 4 and 6; the other
  * groups are still handled when such items arrive.
  */
 private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
 private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID = 2;
 private static final int ALARM_SOUND_CONTEXT_MENU_GROUP_ID = 3;
 private static final int SHARE_ID_CONTEXT_MENU_GROUP_ID = 4;
 private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
 private static final int CACHE_ITEM_ID_CONTEXT_MENU_GROUP_ID = 11;
 private static final int CACHE_ON_ID_CONTEXT_MENU_GROUP_ID = 12;
 private static final int REMOVE_FROM_CACHE_ID_CONTEXT_MENU_GROUP_ID = 13;
 private static final int PLAY_ID_CONTEXT_MENU_GROUP_ID = 14;
 private static final int RESUME_ID_CONTEXT_MENU_GROUP_ID = 15;
 private static final int PAUSE_ID_CONTEXT_MENU_GROUP_ID = 16;
 private static final int STOP_ID_CONTEXT_MENU_GROUP_ID = 17;
 private static final int RESTART_ID_CONTEXT_MENU_GROUP_ID = 18;
 private static final int DELETE_CACHE_ID_CONTEXT_MENU_GROUP_ID = 19;

 // One day
 private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

 /**
  * Bundle keys written by onSaveInstanceState and read back in onCreate. Renaming one on only one
  * side silently loses that value when the activity is recreated.
  */
 private static final String SAVE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
 private static final String SAVE_KEY_LAST_BAD_URL = "LastBad7Html";
 private static final String SAVE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
 private static final String SAVE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
 private static final String SAVE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
 private static final String SAVE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
 private static final String SAVE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
 private static final String SAVE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
 private static final String SAVE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
 private static final String SAVE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
 private static final String SAVE_KEY_STATUS_TEXT = "StatusText";
 private static final String SAVE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
 private static final String SAVE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
 private static final String SAVE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

 private static boolean active = true;

 /**
  * Shared by all instances and used only by isParentReachable.
  */
 private static AndromoActivity.ParentChecker parentChecker =
     new AndromoActivity.ParentChecker();

 /**
  * Contents of the track info dialog. They are filled by showTrackInfo or the tag listener, read
  * by onPrepareDialog, and saved in the instance state so a dialog that is showing survives
  * recreation.
  */
 String trackInfoTitle;
 String trackInfoShoutcast;
 String trackInfoArtist;
 String trackInfoAlbum;
 String trackInfoYear;
 String trackInfoDescription;
 /**
  * Item whose info is being fetched. It is non-null while the progress dialog is up and is saved
  * in the bundle, so onCreate can tell that a fetch was under way.
  */
 AudioItem pendingItem;
 TrackInfoTask currentTask;
 /**
  * Written from a stream metadata error callback and read by isNewUrl. A live stream URL that
  * failed once is not queried again and gets empty info instead.
  */
 volatile String lastBadUrl;
 boolean showingTrackInfo;
 /**
  * Vertical scroll of the info dialog. onSaveInstanceState captures it and onPrepareDialog
  * restores it after layout.
  */
 int trackInfoScrollY;
 private View trackInfoView;
 /**
  * The list on screen. On bind it may be replaced by the service's own object, and after a load or
  * expand by the manager's.
  */
 private Playlist playlist;
 /**
  * Last text passed to setTrackTitle. It is saved across recreation and compared against the
  * no_track string to decide whether a stop clears the title.
  */
 private String statusText;
 private SeekBar seekBar;
 private ImageButton pauseButton;
 private ImageButton playButton;
 private TextView currentTimeView;
 private TextView totalTimeView;
 private TextView trackTitleView;

 /**
  * Reused by showMessage, so quick mode toggles replace the text of one toast instead of stacking
  * several.
  */
 private Toast toast = null;

 private PlayerType playerType = PlayerType.STREAM;

 private AudioService audioService;

 /**
  * Along with pendingPosition, -1 means nothing is pending. These two carry the chosen sound type
  * and item across the confirm dialogs and the asynchronous permission and settings results.
  */
 private int pendingRequestCode = -1;

 private int pendingPosition = -1;

 /**
  * Created with the activity on the main thread, so Runnables posted from task callbacks run on
  * the UI thread.
  */
 private final Handler handler = new Handler();

 private int displayRotation = -1;

 /**
  * Connection to the player service. On connect it shares the playlist in one direction or the
  * other and may start autoplay.
  */
 private ServiceConnection playerConnection = new ServiceConnection() {

  @Override
  public final void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
   // The binder exposes the service through serviceRef. The cast holds because this connection is
   // bound only with intents that target AudioService.
   ServiceBinder binder = (ServiceBinder) service;
   audioService = (AudioService) binder.serviceRef.get();
   serviceBound = true;
   // audioService must be set before this call, because refreshPlaybackUi reads it.
   refreshPlaybackUi();

   if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
    if (blinkTimer != null) {
     blinkTimer.start();
    }
   }

   // Adopt the service's playlist when it is the same one; otherwise hand ours to the service.

   if (playlist != null && audioService != null) {
    Playlist audioServicePlaylist = audioService.getPlaylist();

    // A non-empty service playlist that matches ours is adopted, so the activity and the service
    // share one object. One that does not match is left alone and ours is not handed over. Ours
    // goes to the service only when its playlist is null or empty.
    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
     if (playlist.matches(audioServicePlaylist)) {
      playlist = audioServicePlaylist;
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
       adapter.setPlaylist(audioServicePlaylist);
      }
     }
    }
    else {
     audioService.setPlaylist(playlist);
     audioService.startIndex = 0;
     audioService.setAutoPlay(false);
    }

    // autoPlayPending is true only after a fresh creation. The first track plays if the service is
    // stopped, or paused on another playlist, and the flag is cleared either way so this happens
    // at most once. setupAdapter runs the same check, so autoplay works whichever of the playlist
    // and the binding arrives second.
    if (autoPlayPending) {
     if (audioService.isStopped() ||
         (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
      playTrack(0);
     }
     autoPlayPending = false;
    }
   }

   // Make sure that shuffle and repeat icons in UI are updated.

   updateModeIcons();
  }

  @Override
  public final void onServiceDisconnected(final ComponentName className) {
   // Only the flag changes here; audioService keeps its last reference until onDestroy.
   serviceBound = false;
  }

 };

 private boolean serviceBound = false;

 private boolean bindRequested = false;

 /**
  * Connection to the cache service. On connect it asks the service to save its state under this
  * screen's cache file name.
  */
 private ServiceConnection cacheConnection = new ServiceConnection() {

  @Override
  public final void onServiceConnected(final ComponentName className,
                                       final IBinder service) {
   ServiceBinder binder = (ServiceBinder) service;
   cacheService = (AudioCacheService) binder.serviceRef.get();
   cacheBound = true;
   cacheService.requestSave("Audio230366_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(final ComponentName className) {
   cacheBound = false;
   cacheLoadTask = null;
  }

 };

 private AudioCacheService cacheService;

 private boolean cacheBound = false;

 /**
  * The receivers are created and registered in onStart and unregistered and set to null in onStop.
  * The null check in onStart stops a second registration of the same kind.
  */
 private Audio230366.AudioServiceReceiver serviceReceiver;

 private Audio230366.SetRingtoneReceiver ringtoneReceiver;

 private Audio230366.PlaylistManagerReceiver playlistReceiver;

 /**
  * Cancelled with interruption in onStop so no worker keeps reading playlist state after the
  * screen stops.
  */
 private Audio230366.CacheSyncTask cacheSyncTask;

 private LoadTask cacheLoadTask;

 /**
  * These flags decide which context menu entries onCreateContextMenu adds and which
  * onContextItemSelected acts on. Ringtone also needs telephony.
  */
 private boolean ringtoneEnabled = true;

 private boolean notificationEnabled = true;

 private boolean alarmEnabled = true;

 private boolean shareEnabled = false;

 /**
  * When false, onCreateOptionsMenu removes the share item from the options menu.
  */
 private boolean shareInMenu = false;

 protected RecyclerView recyclerView;
 protected LinearLayoutManager layoutManager;
 private int activeColor = -1 & ~(1 << 29);
 private int inactiveColor = -1 & ~(1 << 29);
 /**
  * Refresh action whose action view is expanded to show progress. It is null when refresh is not
  * offered or the menu has not been created yet.
  */
 private MenuItem refreshItem;
 /**
  * Set when progress was requested before refreshItem existed; onCreateOptionsMenu starts the
  * progress once it finds the item.
  */
 private boolean progressPending;
 /**
  * Whether the options menu keeps the refresh item. It is set for expandable playlists and saved
  * across recreation.
  */
 private boolean refreshPending;
 /**
  * True when the tracks are produced by the manager service's expand step (per
  * Playlist.isExpandable) instead of being built directly in onCreate.
  */
 private boolean playlistExpandable;
 private boolean autoPlayPending;
 /**
  * Set when the system asks for a retained instance and cleared in onPause.
  */
 private boolean retainingInstance;
 /**
  * -1 until onCreate reads the default; used as the label source in share text.
  */
 private int appColor = -1;
 private int swatchColor;

 /**
  * Constructs a text that describes a playlist item.
  *
  * @param item Item to describe.
  * @return Returns a text describing the playlist item.
  */
 private String describeItem(final AudioItem item) {
  // Builds "title (album, artist, year) uri" from the non-empty parts only. For example, title
  // "Song", no album, artist "X" and year "2001" give "Song (X, 2001)". With no title the uri
  // stands alone, and a null item yields an empty description inside the listening_to format.
  String describedItem = "";

  if (item != null) {
   if (item.title != null && item.title.length() > 0) {
    String album = item.album;
    String artist = item.artist;
    String year = item.year;
    boolean hasAlbum = album != null && album.length() > 0;
    boolean hasArtist = artist != null && artist.length() > 0;
    boolean hasYear = year != null && year.length() > 0;

    describedItem = item.title;

    // Parentheses appear only when at least one of album, artist or year is present, so "Song"
    // alone gets no empty "()".
    if (hasAlbum || hasArtist || hasYear) {
     describedItem += " (";

     if (hasAlbum) {
      describedItem += album;

      if (hasArtist) {
       describedItem += ", " + artist;
      }

      if (hasYear) {
       describedItem += ", " + year;
      }
     }
     else if (hasArtist) {
      describedItem += artist;

      if (hasYear) {
       describedItem += ", " + year;
      }
     }
     else if (hasYear) {
      describedItem += year;
     }

     describedItem += ")";
    }

    // The uri is appended only for items whose hasUrl is true, separated from the title part by a
    // space.
    if (item.hasUrl()) {
     if (describedItem.length() > 0) {
      describedItem += " ";
     }

     describedItem += item.uri;
    }
   }
   else if (item.uri != null && item.uri.length() > 0) {
    describedItem = item.uri;
   }
  }

  return getString(R.string.listening_to, describedItem);
 }

 /**
  * Builds the fixed event name "audio_event" used at analytics points.
  */
 private static String eventName() {
  return "Audio".toLowerCase() + "_event";
 }

 @Override
 protected String getActivityTitleForAnalytics() {
  return getString(R.string.Audio230366_activity_title);
 }

 @Override
 protected String getActivityTypeForAnalytics() {
  return "Audio";
 }

 /**
  * Requests that the app gets permission to use the external storage if it needs it.
  * If the app already has permission, performs the specified file save action.
  *
  * @param request Code of the save operation to perform after permission has been granted.
  * @param position Index of the item that the save operation is to be performed on.
  */
 private void requestStoragePermission(int request, int position) {
  // Stores the request first, so both the rationale dialog and onRequestPermissionsResult can find
  // it. Without the permission, the sound is set later from the permission result. With it,
  // setAsSound runs at once and the pending state is cleared here.
  pendingRequestCode = request;
  pendingPosition = position;

  if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
   if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    // When the platform says an explanation is due, the user confirms first. OK asks for the
    // permission using the stored code; Cancel, other buttons and dismissal clear the pending
    // request.
    showConfirmDialog(getString(R.string.file_save_permission_request),
        new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialog, final int which) {
          switch (which) {
           case DialogInterface.BUTTON_POSITIVE:
            // Make a file save permission request and (if allowed)
            // perform the file save operation once permission has been granted.

            ActivityCompat.requestPermissions(
                Audio230366.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                pendingRequestCode
            );

            break;

           case DialogInterface.BUTTON_NEGATIVE:
           default:
            pendingRequestCode = -1;
            pendingPosition = -1;

            break;
          }
         }
        },
        new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingPosition = -1;
         }
        });
   }
   else {
    // No explanation needed, requesting permission directly
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                      request);
   }
  }
  else {
   // App already has file save permission, perform pending operation now.

   switch (request) {
    // The request code picks the RingtoneManager type; unknown codes set nothing but still clear
    // the pending state below.
    case REQUEST_SAVE_RINGTONE:
     setAsSound(position, RingtoneManager.TYPE_RINGTONE);
     break;

    case REQUEST_SAVE_NOTIFICATION_SOUND:
     setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
     break;

    case REQUEST_SAVE_ALARM_SOUND:
     setAsSound(position, RingtoneManager.TYPE_ALARM);
     break;

    default:
     break;
   }

   pendingRequestCode = -1;
   pendingPosition = -1;
  }
 }

 /**
  * Registered in onStart for the ringtone service's "set" and "error" broadcasts. Its handler
  * compares the action and changes no state.
  */
 public class SetRingtoneReceiver extends BroadcastReceiver {

  /**
   * Receives broadcasts from the set ringtone service.
   *
   * @param context Content to use when working with the broadcast data.
   * @param intent Intent containing details about the event being broadcast.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
   String action = intent.getAction();

   if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
    "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
   }
  }

 }

 /**
  * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the shown
  * one, "not loaded" starts an expand, and errors may stop the progress indicator.
  */
 public class PlaylistManagerReceiver extends BroadcastReceiver {

  /**
   * Receives and processes information broadcast from the playlist manager service.
   *
   * @param context Context that can be used for retrieving content.
   * @param intent Intent that identifies what is being broadcast.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
   String action = intent.getAction();
   // Decides whether the new playlist is also handed to the player service. The condition is false
   // for an unbound service, which keeps the later audioService.setPlaylist call off a null
   // reference.
   boolean shareWithService = true;

   if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    // The && binds tighter than ||. So sharing is skipped when there is no service, or when the
    // service holds a playlist that differs from the one shown now, meaning another screen's
    // playback is not replaced.
    if (audioService == null ||
        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
     shareWithService = false;
    }

    // The modes come from preferences first, so the user's current shuffle and repeat choice
    // overrides whatever the loaded file carried.
    Playlist.RepeatMode repeatMode = getRepeatMode();
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    // The manager passes the result through its static slot, not the broadcast; null means nothing
    // usable was loaded and the screen is left as it is.
    Playlist loadedPlaylist = Audio230366_PlaylistManager.getCurrentPlaylist();

    if (loadedPlaylist != null) {
     playlist = loadedPlaylist;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;

     // The playlist is then bound to the list, icons are refreshed and the file is written back,
     // so the saved copy carries the modes applied above.
     syncServicePlaylist(playlist);
     setupAdapter();
     updateModeIcons();
     savePlaylistFile();

     if (shareWithService) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
     }

     refreshPlaybackUi();

     // A resumed screen whose service is paused on this playlist starts blinking the current time,
     // the same as on connect.
     if (audioService != null && isPlaylistPlaying() &&
         audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
      if (blinkTimer != null) {
       blinkTimer.start();
      }
     }
    }
   }
   else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    // With no saved playlist available, the list is rebuilt from resources; this starts the
    // progress indicator until EXPANDED or an expand error arrives.
    expandPlaylist();
   }
   else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    // Same handling as a load, except that no save is started here, since the expand intent
    // already asks the manager to save after expanding. The progress indicator stops in every
    // case.
    if (audioService == null ||
        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
     shareWithService = false;
    }

    Playlist.RepeatMode repeatMode = getRepeatMode();
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    Playlist expandedPlaylist = Audio230366_PlaylistManager.getCurrentPlaylist();

    if (expandedPlaylist != null) {
     playlist = expandedPlaylist;
     playlist.repeatMode = repeatMode;
     playlist.shuffleMode = shuffleMode;

     syncServicePlaylist(playlist);
     setupAdapter();
     updateModeIcons();

     if (shareWithService) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
     }
    }

    stopProgress();
   }
   else if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
       "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.ERROR".equals(action)) {
    // The condition reduces to the ERROR action, so PLAYLIST_SAVED is ignored. The status extra
    // names the failed step, and only a failed expand must stop the progress indicator, which was
    // started by expandPlaylist.
    String status = intent.getStringExtra(
        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS"
    );

    if (status != null) {
     // Enum valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
     // constant.
     switch (PlaylistStatus.valueOf(status)) {
      case ERROR_SAVING:
      case ERROR_LOADING:
       break;

      case ERROR_EXPANDING:
       stopProgress();
       break;

      default:
       break;
     }
    }
   }
  }

 }

 /**
  * Follows the player service's broadcasts: state changes, seek position, now-playing text and
  * errors.
  */
 public class AudioServiceReceiver extends BroadcastReceiver {

  /**
   * Receives and processes information broadcast from the audio player service.
   *
   * @param context Context that can be used for retrieving content.
   * @param intent Intent that identifies what is being broadcast.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
   String action = intent.getAction();

   // Every broadcast is dropped unless the service is bound and plays this screen's playlist, so
   // another playlist's playback never moves these controls.
   if (!isPlaylistPlaying()) {
    return;
   }

   if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
    String stateString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
    intent.getIntExtra(
        "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
        0
    );
    // valueOf throws for a missing or unknown state string, so the extra must carry a
    // PlaybackState name.
    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
        stateString
    );

    switch (state) {
     // Preparing shows the pause button, stops the blink with the time visible, and resets the bar
     // and time to zero for the new track.
     case Preparing:
      if (audioService != null) {
       setTrackTitle(audioService.getNowPlayingText());
      }

      updatePlayButtons(true);

      if (blinkTimer != null && currentTimeView != null) {
       blinkTimer.stop();
       currentTimeView.setVisibility(View.VISIBLE);
      }

      if (seekBar != null) {
       seekBar.setProgress(0);
      }

      setCurrentTime("0:00");

      break;

     // The seek bar is looked up again because onStop clears the field. The title is blanked
     // unless it already shows no_track, so a stop never leaves a stale track name.
     case Stopped:
      if (seekBar == null) {
       seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
       seekBar.setProgress(0);
      }

      setCurrentTime("0:00");
      updatePlayButtons(false);

      if (blinkTimer != null && currentTimeView != null) {
       blinkTimer.stop();
       currentTimeView.setVisibility(View.VISIBLE);
      }

      // statusText equal to no_track is kept as it is; any other text is replaced by an empty
      // title.
      if (statusText != null &&
          !statusText.equals(getString(R.string.no_track))) {
       setTrackTitle("");
      }

      break;

     // refreshPlaybackUi reloads duration and position and, while playing, starts the one-second
     // progress updates.
     case Playing:
      refreshPlaybackUi();
      updatePlayButtons(true);

      if (blinkTimer != null && currentTimeView != null) {
       blinkTimer.stop();
       currentTimeView.setVisibility(View.VISIBLE);
      }

      break;

     // Paused keeps the position and blinks the current time until Preparing, Stopped or Playing
     // stops the timer.
     case Paused:
      updatePlayButtons(false);

      if (blinkTimer != null) {
       blinkTimer.start();
      }

      break;

     default:
      break;
    }

    // The rows are rebound after every state change, so each row is drawn again against the new
    // playback state.
    RecyclerView.Adapter adapter = recyclerView.getAdapter();

    if (adapter != null) {
     adapter.notifyDataSetChanged();
    }
   }
   else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
    if (seekBar != null) {
     // The position is in the same units as the bar's maximum, which refreshPlaybackUi sets from
     // getDuration.
     int position = intent.getIntExtra(
         "com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION",
         0
     );
     seekBar.setProgress(position);
     setCurrentTime(TimeFormatter.format(position));
    }
   }
   else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    String message = intent.getStringExtra(
        "com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT"
    );

    // A non-empty text is blanked when the service is stopped and the title does not show
    // no_track, matching what the Stopped case does. A null or empty text becomes the no_track
    // string.
    if (message != null && message.length() != 0) {
     if (audioService != null &&
         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
         statusText != null &&
         !statusText.equals(getString(R.string.no_track))) {
      message = "";
     }
    }
    else {
     message = getString(R.string.no_track);
    }

    setTrackTitle(message);
   }
   else if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action) &&
       "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
    // TRACK_CHANGED passes through with no action; the ERROR message replaces the title line and
    // is also kept in statusText.
    String errorMessage = intent.getStringExtra(
        "com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE"
    );

    if (errorMessage != null) {
     setTrackTitle(errorMessage);
    }
   }
  }

 }

 /**
  * Its handler is empty, so no cache broadcast changes this screen.
  */
 public class AudioCacheServiceReceiver extends BroadcastReceiver {

  /**
   * Receives information broadcast from the audio cache service.
   *
   * @param context Context that can be used for retrieving content.
   * @param intent Intent that identifies what is being broadcast.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
  }

 }

 /**
  * Brings the cache state of the playlist items in line with the cached files
  * and the audio player service.
  */
 final class CacheSyncTask extends AsyncTask {
  /**
   * Must be assigned before execute. doInBackground reads the activity's playlist and both
   * services through it on a worker thread.
   */
  Audio230366 activity;

  /**
   * Walks the playlist and returns whether any cache entry changed. Flags are cleared on entries
   * whose file is gone or when caching is off. With the player bound, queued items are downloaded,
   * stale playing or streaming marks become STOPPED, and the current item takes its status from
   * the player.
   */
  @Override
  protected final Object doInBackground(Object[] params) {
   Playlist currentPlaylist = activity.playlist;
   boolean changed = false;

   if (currentPlaylist != null && activity.cacheService != null) {
    // storageAvailable is taken from CachePreferences.isCacheEnabled and networkAvailable from
    // isAutoDownloadEnabled.
    boolean storageAvailable = CachePreferences.isCacheEnabled();
    boolean networkAvailable = CachePreferences.isAutoDownloadEnabled();

    if (activity.audioService != null) {
     boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
     // When the service plays another playlist, AudioItem.empty() stands in as the current item,
     // so the isCurrent checks below are not expected to hold for any entry.
     AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
     int count = activity.playlist.size();
     changed = false;

     // isCancelled is checked for each item, so cancel(true) from onStop ends the walk between
     // items.
     for (int index = 0; index < count && !isCancelled(); index++) {
      AudioItem playlistItem = activity.playlist.getItem(index);

      if (playlistItem != null) {
       String uri = playlistItem.uri;
       boolean isCurrent = playlistItem.matches(currentItem);

       if (activity.cacheService.contains(uri)) {
        CacheItem cacheItem = activity.cacheService.getItem(uri);

        // A flagged entry loses its flag when caching is off or its file no longer exists on disk.
        if (cacheItem.flagged && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
         activity.cacheService.setFlag(uri, false);
         changed = true;
        }

        CacheItem.CacheState status = cacheItem.state;

        // Only cacheable, non-live items are queued for download, without autoplay, the same call
        // used by the "cache on" menu action.
        if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
         if (playlistItem.isCacheable() && !playlistItem.type.isLive()) {
          activity.cacheService.download(playlistItem.uri, false, false);
         }
        }
        else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
            (!samePlaylist || !isCurrent)) {
         // A PLAYING or STREAMING mark on an item that is not the service's current one, or that
         // belongs to another playlist, is stale and is reset to STOPPED.
         activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
         changed = true;
        }
       }

       // The current item's status mirrors the service: STREAMING or PLAYING while playing, PAUSED
       // while paused. Any other state skips the item and leaves its status as it was.
       if (samePlaylist && isCurrent) {
        CacheItem.CacheState newStatus;

        if (activity.audioService.isPlaying()) {
         if (activity.audioService.isStreaming()) {
          newStatus = CacheItem.CacheState.STREAMING;
         }
         else {
          newStatus = CacheItem.CacheState.PLAYING;
         }
        }
        else {
         if (!activity.audioService.isPaused()) {
          continue;
         }

         newStatus = CacheItem.CacheState.PAUSED;
        }

        activity.cacheService.setStatus(uri, newStatus);
        changed = true;
       }
      }
     }
    }
    else {
     // Without a player only stale flags can be cleared, using the same rule as above.
     int count = activity.playlist.size();
     changed = false;

     for (int index = 0; index < count && !isCancelled(); index++) {
      AudioItem playlistItem = activity.playlist.getItem(index);

      if (playlistItem != null) {
       String uri = playlistItem.uri;

       if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).flagged &&
           !(storageAvailable && activity.isCachedFileAvailable(uri))) {
        activity.cacheService.setFlag(uri, false);
        changed = true;
       }
      }
     }
    }
   }
   else if (activity.playlist != null) {
    AudioCacheService service = activity.cacheService;
   }

   // The boxed result reaches onPostExecute, which unboxes it.
   return new Boolean(changed);
  }

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(Object result) {
   Boolean changed = (Boolean) result;

   // The list is redrawn only for a finished, uncancelled run that changed something.
   if (!isCancelled() && changed && activity.recyclerView != null) {
    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

    if (adapter != null) {
     adapter.notifyDataSetChanged();
    }
   }
  }
 }

 /**
  * Asks the manager service to load this screen's playlist file, passing the age limit along. The
  * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0
  * instead of a day while a track info dialog is showing or being fetched.
  */
 private void startPlaylistLoad(long maxAge) {
  Intent loadIntent = new Intent(
      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.action.LOAD",
      null, this, Audio230366_PlaylistManager.class);
  loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                      "Audio230366_playlist.json");
  loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      maxAge);
  startService(loadIntent);
 }

 /**
  * Shows a track's information in a dialog.
  *
  * @param item AudioItem object containing information about the selected track.
  * @param info Shoutcast information, if any.
  */
 void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
  // Clearing the task and item first means a cancel on the progress dialog no longer acts on a
  // finished fetch.
  currentTask = null;
  pendingItem = null;

  if (handler != null) {
   // Task callbacks may arrive on another thread. The dialog work is posted to the main-thread
   // handler, which also runs it after the current callback returns.
   handler.post(new Runnable() {

    @Override
    public final void run() {
     removeDialog(DIALOG_GETTING_TRACK_INFO);

     // With no stream data the title is the item title and the stream section is left empty, so
     // onPrepareDialog hides it.
     if (info == null || info == TrackInfo2.empty()) {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
     }
     else {
      String separator = System.getProperty("line.separator");

      // A song title is shown below the item title after a blank line. For example, item "Radio"
      // and song "Tune" give "Radio", an empty line, then "Tune".
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      // The stream section has five lines: online or offline status, current and unique listeners,
      // peak, maximum and bitrate.
      trackInfoShoutcast =
          getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
              getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
              getString(R.string.metadata_bitrate, info.bitrate);
     }

     // Artist, album and year are cleared so values from an earlier tag-based dialog are not shown
     // for a stream.
     trackInfoArtist = "";
     trackInfoAlbum = "";
     trackInfoYear = "";
     trackInfoDescription = item.description;
     trackInfoScrollY = 0;

     showingTrackInfo = true;

     showDialog(DIALOG_TRACK_INFO);

     isNewUrl(item.uri);
    }

   });
  }
 }

 @Override
 protected void setContentView() {
  setContentView(R.layout.audio_main);
 }

 /**
  * SEQUENTIAL shows the shuffle icon tinted inactive, and SHUFFLE keeps the current drawable
  * tinted active. Any other value falls back to the inactive look and returns early.
  */
 private void updateShuffleIcon(Playlist.ShuffleMode mode) {
  int color;
  ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

  if (indicator != null) {
   switch (mode) {
    case SEQUENTIAL:
     indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
     color = inactiveColor;

     break;

    case SHUFFLE:
     color = activeColor;

     break;

    default:
     indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
     indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

     return;
   }

   indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
 }

 /**
  * Changes audio playlist shuffle mode.
  *
  * @param mode Playlist.ShuffleMode value specifying the shuffle mode to use.
  * @param message Text message displayed when the shuffle mode is changed.  Pass null or an
  *        empty string to disable the message.
  */
 private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
  // Shuffles the local playlist, then the service's. When the service holds the same order (for
  // example the same object, already shuffled above), it is not shuffled again, so both stay in
  // one order and the playing track keeps its place.
  Playlist audioServicePlaylist = null;

  if (playlist != null) {
   playlist.shuffleMode = mode;

   if (mode == Playlist.ShuffleMode.SHUFFLE) {
    playlist.shuffle();
   }
  }

  if (audioService != null) {
   audioServicePlaylist = audioService.getPlaylist();
  }

  if (audioServicePlaylist != null) {
   audioServicePlaylist.shuffleMode = mode;

   if (mode == Playlist.ShuffleMode.SHUFFLE) {
    boolean bothSame = false;

    if (playlist != null) {
     bothSame = audioServicePlaylist.hasSameOrder(playlist);
    }

    if (!bothSame) {
     audioServicePlaylist.shuffle();
    }
   }
  }

  updateShuffleIcon(mode);

  // The mode is committed synchronously under PLAYLIST_MODE, which getShuffleMode reads first.
  SharedPreferences prefs = getPrefs();
  if (prefs != null) {
   SharedPreferences.Editor editor = prefs.edit();

   if (editor != null) {
    editor.putString("PLAYLIST_MODE", mode.name());
    editor.commit();
   }
  }

  if (message != null && message.length() > 0) {
   showMessage(message);
  }
 }

 /**
  * Both modes are stored in this named private file, separate from the activity preferences that
  * hold the list position.
  */
 private SharedPreferences getPrefs() {
  return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
 }

 private Playlist.ShuffleMode getShuffleMode() {
  Playlist.ShuffleMode mode = null;
  SharedPreferences prefs = getPrefs();

  if (prefs != null) {
   // Defaults to SEQUENTIAL when nothing is stored. Enum valueOf returns a constant or throws, so
   // the fallbacks below run only if getPrefs returns null.
   mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                       Playlist.ShuffleMode.SEQUENTIAL.name()));
  }

  if (mode == null) {
   if (playlist != null) {
    mode = playlist.shuffleMode;
   }
   else if (audioService != null) {
    mode = audioService.getShuffleMode();
   }
   else {
    mode = Playlist.ShuffleMode.SEQUENTIAL;
   }
  }

  return mode;
 }

 /**
  * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS
  * the plain icon active.
  */
 private void updateRepeatIcon(Playlist.RepeatMode mode) {
  int color;
  ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

  if (indicator != null) {
   switch (mode) {
    case OFF:
     indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
     color = inactiveColor;

     break;

    case ONE_TRACK:
     indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
     color = activeColor;

     break;

    case ALL_TRACKS:
     indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
     // An ImageView holds one color filter, so this colorPrimary filter is replaced by the
     // activeColor filter applied after the switch.
     indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
     color = activeColor;

     break;

    default:
     indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
     indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

     return;
   }

   indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
 }

 /**
  * Changes audio playlist repeat mode.
  *
  * @param mode Playlist.RepeatMode value specifying the repeat mode to use.
  * @param message Text message displayed when the repeat mode is changed.  Pass null or an
  *        empty string to disable the message.
  */
 private void setRepeatMode(Playlist.RepeatMode mode, String message) {
  // The service is updated before the local playlist and icon. The mode is committed under
  // REPEAT_MODE, which getRepeatMode reads first.
  if (audioService != null) {
   audioService.setRepeatMode(mode);
  }

  if (playlist != null) {
   playlist.repeatMode = mode;
  }

  updateRepeatIcon(mode);

  SharedPreferences prefs = getPrefs();
  if (prefs != null) {
   SharedPreferences.Editor editor = prefs.edit();

   if (editor != null) {
    editor.putString("REPEAT_MODE", mode.name());
    editor.commit();
   }
  }

  if (message != null && message.length() > 0) {
   showMessage(message);
  }
 }

 private void updateModeIcons() {
  updateShuffleIcon(getShuffleMode());
  updateRepeatIcon(getRepeatMode());
 }

 private void showConfirmDialog(String message,
                                DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener) {
  // OK and Cancel share one listener, so each listener passed here must switch on the button id.
  new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
 }

 /**
  * Saves the playlist through the playlist manager service.
  */
 private void savePlaylistFile() {
  // The playlist travels through the manager's static slot rather than the intent. It is set
  // before the service starts so the SAVE action finds it.
  Intent saveIntent = new Intent(
      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.action.SAVE",
      null, this, Audio230366_PlaylistManager.class);
  saveIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                      "Audio230366_playlist.json");

  Audio230366_PlaylistManager.setCurrentPlaylist(playlist);

  startService(saveIntent);
 }

 /**
  * Updates the state of the pause and play buttons.
  * @param playing True specifies that the audio player service is playing; false specifies it is not.
  */
 private void updatePlayButtons(boolean playing) {
  // The pause button shows only while the service is playing this screen's playlist; otherwise the
  // play button shows. The views are looked up lazily because they may not be cached yet.
  boolean isPlaying = playing && isPlaylistPlaying();

  if (playButton == null) {
   playButton = (ImageButton) findViewById(R.id.play);
  }

  if (playButton != null) {
   if (isPlaying) {
    playButton.setVisibility(View.GONE);
   }
   else {
    playButton.setVisibility(View.VISIBLE);
   }
  }

  if (pauseButton == null) {
   pauseButton = (ImageButton) findViewById(R.id.pause);
  }

  if (pauseButton != null) {
   if (isPlaying) {
    pauseButton.setVisibility(View.VISIBLE);
   }
   else {
    pauseButton.setVisibility(View.GONE);
   }
  }
 }

 /**
  * Checks whether the cached file for an audio URI exists.
  * @param uri URI of the audio item.
  * @return Returns true if the cache service is available and the cached file exists.
  */
 private boolean isCachedFileAvailable(String uri) {
  // False when the cache service is unbound or the uri is null or empty; otherwise the file at the
  // service's path for that uri must exist.
  return cacheService != null && uri != null && uri.length() > 0 &&
      new File(cacheService.getFilePath(uri)).exists();
 }

 /**
  * Determines if a web site URL is different than the URL of the last one that
  * couldn't be used for shoutcast metadata retrieval.
  * @param url URL to be checked.
  * @return Returns true if the URL is different than the URL of the last web site that couldn't be recognized
  *    as providing shoutcast metadata; otherwise, returns false.
  */
 private boolean isNewUrl(String url) {
  // A null url counts as not new. For example, with lastBadUrl "a", "a" gives false and "b" gives
  // true.
  boolean newUrl;

  if (url != null) {
   newUrl = !url.equals(lastBadUrl);
  }
  else {
   newUrl = false;
  }

  return newUrl;
 }

 /**
  * Maps the three RingtoneManager types to display names and throws for any other type.
  */
 private String getSoundTypeName(int type) {
  int nameResource;

  switch (type) {
   case RingtoneManager.TYPE_RINGTONE:
    nameResource = R.string.ringtone;

    break;

   case RingtoneManager.TYPE_NOTIFICATION:
    nameResource = R.string.notification_sound;

    break;

   case RingtoneManager.TYPE_ALARM:
    nameResource = R.string.alarm_sound;

    break;

   default:
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  return getString(nameResource);
 }

 /**
  * Asks the user for the permission to modify system settings, which is
  * needed to set the ringtone, notification or alarm sound.
  *
  * @param request Code of the save operation to perform after permission has been granted.
  * @param position Index of the item that the save operation is to be performed on.
  */
 private void requestWriteSettingsPermission(int request, int position) {
  // Opens the system screen for this package's write-settings permission. The answer comes back in
  // onActivityResult with REQUEST_WRITE_SETTINGS; Cancel or dismissal drop the pending request.
  pendingRequestCode = request;
  pendingPosition = position;

  showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
       @Override
       public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
         case DialogInterface.BUTTON_POSITIVE:
          // Request the modify system settings permission; the sound is set
          // from the activity result if it is granted.

          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

          break;

         case DialogInterface.BUTTON_NEGATIVE:
         default:
          pendingRequestCode = -1;
          pendingPosition = -1;

          break;
        }
       }
      },
      new DialogInterface.OnCancelListener() {
       @Override
       public final void onCancel(final DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingPosition = -1;
       }
      });
 }

 /**
  * Hands a playlist to the audio player service, keeping the current track
  * when the service plays the same playlist.
  *
  * @param newPlaylist Playlist to hand to the service.
  */
 private void syncServicePlaylist(Playlist newPlaylist) {
  // Nothing is sent when either side is null. Otherwise the new playlist takes the service's
  // current track and playback state where possible, and is then handed over.
  if (audioService != null && newPlaylist != null) {
   Playlist audioServicePlaylist = audioService.getPlaylist();

   if (audioServicePlaylist != null) {
    Playlist.prepare();

    // When the service already holds a playlist equal to ours, only the playback state is copied
    // below. The index search runs only for a different object that matches still accepts.
    if (!audioServicePlaylist.isEqualTo(playlist)) {
     if (!audioServicePlaylist.matches(newPlaylist)) {
      return;
     }

     // The service playlist's index is trusted only when it points at the service's current item.
     // Otherwise the item is looked up in the new playlist by item, then by uri.
     int index = audioServicePlaylist.getCurrentIndex();

     if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
      AudioItem currentItem = audioService.getCurrentItem();

      if (currentItem != null) {
       // For example, if the service plays uri "b" and the new playlist holds "b" at index 3,
       // index becomes 3. If neither lookup finds it, index stays -1 and the new playlist's index
       // is left alone.
       index = newPlaylist.indexOf(currentItem);

       if (index == -1) {
        index = newPlaylist.indexOfUri(currentItem.uri);
       }
      }
      else {
       index = -1;
      }
     }

     if (newPlaylist.isValidIndex(index)) {
      newPlaylist.setCurrentIndex(index);
     }
    }

    // The playback state is copied on every path that reaches here, so refreshed lists still show
    // the right state.
    newPlaylist.playbackState = audioService.getPlaybackState();
   }

   // Also reached when the service had no playlist yet. startIndex is reset with every hand-over.
   audioService.setPlaylist(newPlaylist);
   audioService.startIndex = 0;
  }
 }

 /**
  * Sets a specified audio item as a ringtone, notification sound or alarm sound.
  * @param position Index of the audio item to set as the new sound type.
  * @param type Specifies the sound type to contain the new audio and can be
  *        one of the following:
  *
  *        RingtoneManager.TYPE_ALARM
  *        RingtoneManager.TYPE_NOTIFICATION
  *        RingtoneManager.TYPE_RINGTONE
  */
 private void setAsSound(int position, int type) {
  // Runs its checks in order and stops at the first failure with a toast: storage mounted,
  // playlist present, index valid, item not a live stream, and telephony for ringtones. Only then
  // does SetRingtoneService receive the item, its folder and the type.
  if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
   Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                  getSoundTypeName(type)), Toast.LENGTH_LONG).show();
   return;
  }

  if (playlist == null) {
   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   return;
  }

  AudioItem playlistItem = null;

  if (playlist.isValidIndex(position)) {
   playlistItem = playlist.getItem(position);
  }

  if (playlistItem == null) {
   Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
   return;
  }

  if (playlistItem.type.isLive()) {
   Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                  getSoundTypeName(type)), Toast.LENGTH_LONG).show();
   return;
  }

  // A missing TelephonyManager counts as telephony present, so only devices reporting
  // PHONE_TYPE_NONE are refused a ringtone.
  if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
   // Can't set a ringtone on devices without telephony.

   Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
   return;
  }

  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

  ringtoneIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", playlistItem);
  ringtoneIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
  ringtoneIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);

  startService(ringtoneIntent);
 }

 private void expandPlaylist() {
  // The intent targets the application context. A skeleton playlist is built from the current
  // modes and placed in the manager's slot, and the resource ids of the track arrays tell the
  // manager what to expand.
  Intent expandIntent = new Intent(
      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio230366_PlaylistManager.class);

  Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
  expander.id = "Audio230366/playlist_712534_617121_230366";
  expander.source = Playlist.PlaylistSource.AUTOMATIC;
  expander.shuffleMode = getShuffleMode();
  expander.repeatMode = getRepeatMode();
  expander.className = getClass().getName();

  // The slot must hold the skeleton before the service starts, since the EXPAND intent itself
  // carries only resource ids and the file name.
  Audio230366_PlaylistManager.setCurrentPlaylist(expander.build());

  expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio230366_track_files);
  expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio230366_track_titles);
  expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio230366_track_descriptions);
  expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio230366_track_types);
  expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                        "Audio230366_playlist.json");
  // Asks the manager to write the file once it has expanded, so no separate save is needed after
  // PLAYLIST_EXPANDED.
  expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

  startService(expandIntent);

  // Progress runs until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING arrives.
  startProgress();
 }

 private void savePosition() {
  if (layoutManager != null) {
   // The first fully visible row is used, falling back to 0 when none is fully visible;
   // setupAdapter scrolls back to it.
   int position = layoutManager.findFirstCompletelyVisibleItemPosition();

   if (position == RecyclerView.NO_POSITION) {
    position = 0;
   }

   SharedPreferences prefs = getPreferences(MODE_PRIVATE);

   if (prefs != null) {
    SharedPreferences.Editor editor = prefs.edit();

    if (editor != null) {
     editor.putInt("listIndex", position);

     if (playlist != null) {
      // The playback state and current index are stored next to the row only when a playlist
      // exists.
      editor.putString("playerState", playlist.playbackState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
     }

     editor.commit();
    }
   }
  }
 }

 private boolean isPlaylistPlaying() {
  // Whether the bound service is playing this screen's playlist. Seek bar enabling, receiver
  // handling and the prev/next routing all depend on it.
  return audioService != null && playlist != null &&
      playlist.matches(audioService.getPlaylist());
 }

 private boolean canWriteSettings() {
  boolean canWrite;

  // Before API 23 the permission needs no runtime grant, so this returns true.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
   canWrite = Settings.System.canWrite(this);
  } else {
   canWrite = true;
  }

  return canWrite;
 }

 private boolean hasTelephony() {
  TelephonyManager telephonyManager =
      (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

  return telephonyManager == null ||
      telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
 }

 @Override
 protected boolean isParentReachable() {
  // Reachability of the parent screen is decided by the shared checker.
  return parentChecker.isReachable(this, "material");
 }

 @Override
 public String[] getParentClassNamesArray() {
  return getResources().getStringArray(R.array.activity_000_classes);
 }

 @Override
 protected boolean isToolbarEnabled() {
  return true;
 }

 @Override
 protected boolean isDetailActivity() {
  return false;
 }

 @Override
 protected boolean getHandleCustomWindowColor() {
  return false;
 }

 @Override
 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  // After the settings screen closes, a granted permission continues a pending request with the
  // storage check, which may set the sound at once. Otherwise the pending request is dropped.
  if (requestCode == REQUEST_WRITE_SETTINGS) {
   if (canWriteSettings()) {
    if (pendingRequestCode != -1 && pendingPosition != -1) {
     requestStoragePermission(pendingRequestCode, pendingPosition);
    }
   }
   else {
    pendingRequestCode = -1;
    pendingPosition = -1;
   }
  }

  super.onActivityResult(requestCode, resultCode, data);
 }

 @Override
 public void onBackPressed() {
  super.onBackPressed();
 }

 @Override
 public void onCreate(Bundle savedInstanceState) {
  // Inflates the player controls, wires their clicks, sets up the list, restores saved state and
  // then chooses how to get a playlist: wait for a manager already working, load the saved file,
  // or build from resources right away.
  super.onCreate(savedInstanceState);

  setToolbarTitle(R.string.Audio230366_activity_title);

  ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

  if (stub != null) {
   stub.setLayoutResource(R.layout.music_controls);
   // With NO_ID the inflated view keeps the id from its own layout instead of taking the stub's.
   stub.setInflatedId(View.NO_ID);

   View view = stub.inflate();

   if (view == null) {
    stub.setVisibility(View.GONE);
   }
  }

  // The play and pause buttons are cached in fields because updatePlayButtons toggles them later;
  // the other buttons are only wired here.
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

  ImageButton button = (ImageButton) findViewById(R.id.prev);

  if (button != null) {
   button.setOnClickListener(this);
  }

  button = (ImageButton) findViewById(R.id.next);

  if (button != null) {
   button.setOnClickListener(this);
  }

  button = (ImageButton) findViewById(R.id.indicator_shuffle);

  if (button != null) {
   button.setOnClickListener(this);
  }

  button = (ImageButton) findViewById(R.id.indicator_repeat);

  if (button != null) {
   button.setOnClickListener(this);
  }

  recyclerView = ((RecyclerView) findViewById(R.id.recycler));

  // improve performance by indicating the list is of fixed size.

  recyclerView.setHasFixedSize(true);

  layoutManager = new LinearLayoutManager(this);

  recyclerView.setLayoutManager(layoutManager);

  boolean waitingForTrackInfo = false;

  if (appColor == -1) {
   appColor = AppColors.getDefaultColor(this);
  }

  // The seek bar and title views are not yet cached, so setTrackTitle finds the title view itself.
  if (savedInstanceState != null) {
   showingTrackInfo = savedInstanceState.getBoolean(SAVE_KEY_SHOWING_TRACK_INFO);
   lastBadUrl = savedInstanceState.getString(SAVE_KEY_LAST_BAD_URL);
   pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVE_KEY_GETTING_TRACK_INFO);
   // A saved pendingItem means a fetch was interrupted. It shortens the load below and lets
   // onPrepareDialog start the fetch again when the dialog is restored.
   waitingForTrackInfo = pendingItem != null;
   trackInfoTitle = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_TITLE);
   trackInfoAlbum = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_ALBUM);
   trackInfoArtist = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_ARTIST);
   trackInfoYear = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_YEAR);
   trackInfoShoutcast = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_SHOUTCAST);
   trackInfoDescription = savedInstanceState.getString(SAVE_KEY_TRACK_INFO_DESCRIPTION);

   trackInfoScrollY = savedInstanceState.getInt(SAVE_KEY_TRACK_INFO_SCROLL_Y, 0);
   statusText = savedInstanceState.getString(SAVE_KEY_STATUS_TEXT);

   if (statusText != null) {
    setTrackTitle(statusText);
   }

   progressPending = savedInstanceState.getBoolean(SAVE_KEY_START_PROGRESS_WHEN_ACTION_READY);
   refreshPending = savedInstanceState.getBoolean(SAVE_KEY_NEED_REFRESH_ACTION);
   playlistExpandable = savedInstanceState.getBoolean(SAVE_KEY_PLAYLIST_IS_EXPANDABLE);
  }

  // Autoplay is armed only for a fresh start, not for recreation after rotation or process
  // restore.
  autoPlayPending = savedInstanceState == null;

  // When the manager is already working, for example for an earlier instance, no new request is
  // made; its broadcasts will deliver the playlist.
  boolean loadingOrExpanding = Audio230366_PlaylistManager.isLoadingOrExpanding(this);

  if (loadingOrExpanding) {
   // On a fresh start the refresh item is offered only for playlists that can be expanded. After
   // recreation the saved flags are kept.
   if (savedInstanceState == null) {
    playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Audio230366_track_types,
        R.array.Audio230366_track_files
    );

    refreshPending = playlistExpandable;
   }

   if (Audio230366_PlaylistManager.isExpanding(this)) {
    // Expanding playlist, indicate progress

    startProgress();
   }
  }
  else {
   playlistExpandable = Playlist.isExpandable(
       this,
       R.array.Audio230366_track_types,
       R.array.Audio230366_track_files
   );

   if (playlistExpandable) {
    // Refresh action should be possible when the components are loaded

    refreshPending = true;

    // maxAge is one day normally and 0 while a track info dialog is showing or being fetched.
    long maxAge = !showingTrackInfo && !waitingForTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
    startPlaylistLoad(maxAge);
   }
   else {
    // A list that cannot be expanded is built directly from the same four resource arrays and
    // bound at once, with no manager round trip.
    Playlist.PlaylistExpander expander;
    expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio230366/playlist_712534_617121_230366";

    expander = expander.fromResources(
        this,
        R.array.Audio230366_track_files,
        R.array.Audio230366_track_titles,
        R.array.Audio230366_track_descriptions,
        R.array.Audio230366_track_types
    );

    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = this.getClass().getName();

    playlist = expander.build();

    setupAdapter();
   }
  }

  // Volume keys on this screen adjust the music stream.
  int streamType = AudioManager.STREAM_MUSIC;
  setVolumeControlStream(streamType);

  LinearLayout layout =
      (LinearLayout) findViewById(R.id.contentAdLayout);

  AdManager.loadBanner(this, layout);

  Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

  if (display != null) {
   displayRotation = display.getRotation();
  }

  applyColors(-1);
 }

 /**
  * Sets view colors from a specified color or from the toolbar theme.
  * @param initialFallbackColor Color to use for the controls.  Specify -1 to
  *     use the toolbar theme's color.
  */
 private void applyColors(int initialFallbackColor) {
  // -1 means the active color is taken from the toolbar theme's text color. If the theme attribute
  // resolves to 0, activeColor keeps its previous value.
  if (initialFallbackColor == -1) {
   int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

   if (themeResource != 0) {
    activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
   }
  }
  else {
   activeColor = initialFallbackColor;
  }

  // The inactive color starts as the active one and is dimmed from it when a toolbar theme exists.
  inactiveColor = activeColor;

  int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

  if (themeResource != 0) {
   inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResource), activeColor);
  }

  ImageView image = (ImageView) findViewById(R.id.play);

  if (image != null) {
   image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
  }

  image = (ImageView) findViewById(R.id.pause);

  if (image != null) {
   image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
  }

  TextView label = (TextView) findViewById(R.id.track_title);

  if (label != null) {
   label.setTextColor(activeColor);
  }

  label = (TextView) findViewById(R.id.time_current);

  if (label != null) {
   label.setTextColor(activeColor);
  }

  image = (ImageView) findViewById(R.id.prev);

  if (image != null) {
   image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
  }

  image = (ImageView) findViewById(R.id.next);

  if (image != null) {
   image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
  }

  // Shuffle and repeat start inactive here; updateModeIcons later recolors them to match the
  // stored modes.
  image = (ImageView) findViewById(R.id.indicator_shuffle);

  if (image != null) {
   image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
  }

  image = (ImageView) findViewById(R.id.indicator_repeat);

  if (image != null) {
   image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
  }

  label = (TextView) findViewById(R.id.time_total);

  if (label != null) {
   label.setTextColor(activeColor);
  }
 }

 @Override
 protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
  // -1 means no swatch, so only the controls are recolored with the fallback.
  if (swatchColor != -1) {
   this.swatchColor = swatchColor;

   LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

   if (musicControlsLayout != null) {
    // Update background color of music controls to matching swatch color

    musicControlsLayout.setBackgroundColor(this.swatchColor);
   }
  }

  // Apply color to the controls

  applyColors(fallbackColor);
 }

 private void setupAdapter() {
  // The adapter is created once and then only given new playlists, which keeps the list's scroll
  // state.
  if (recyclerView == null) {
   return;
  }

  if (recyclerView.getAdapter() == null) {
   recyclerView.setAdapter(
       new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230366)
   );
  }
  else {
   PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

   if (adapter != null) {
    adapter.setPlaylist(playlist);
   }
  }

  // Scrolls back to the row saved by savePosition, defaulting to the top.
  SharedPreferences prefs = getPreferences(MODE_PRIVATE);

  if (prefs != null) {
   int listIndex = prefs.getInt("listIndex", 0);

   if (layoutManager != null) {
    layoutManager.scrollToPosition(listIndex);
   }
  }

  // Second half of the autoplay handshake with onServiceConnected: it runs only when the service
  // is already bound at the time the playlist arrives.
  if (autoPlayPending && playlist != null && audioService != null) {
   boolean activePlaylistSame = playlist.matches(audioService.getPlaylist());

   if (audioService.isStopped() || (audioService.isPaused() && !activePlaylistSame)) {
    playTrack(0);
   }

   autoPlayPending = false;
  }
 }

 /**
  * Retrieves the audio player repeat mode, which indicates whether or not the
  * playlist should repeat.
  *
  * @return Playlist.RepeatMode value indicating how the playlist should be repeated.
  */
 private Playlist.RepeatMode getRepeatMode() {
  Playlist.RepeatMode mode = null;
  SharedPreferences prefs = getPrefs();

  // Defaults to OFF when nothing is stored. As with shuffle, valueOf throws for unknown names, so
  // the fallbacks run only if getPrefs returns null.
  if (prefs != null) {
   mode = Playlist.RepeatMode.valueOf(
       prefs.getString(
           "REPEAT_MODE",
           Playlist.RepeatMode.OFF.name()
       )
   );
  }

  if (mode == null) {
   if (playlist != null) {
    mode = playlist.repeatMode;
   }
   else if (audioService != null) {
    mode = audioService.getRepeatMode();
   }
   else {
    mode = Playlist.RepeatMode.OFF;
   }
  }

  return mode;
 }

 @Override
 protected void onStart() {
  super.onStart();

  // playerType is read from preferences on every start.
  playerType = PodcastPreferences.getPlayerType(this);

  // Only attempt to bind the service once

  if (!serviceBound && !bindRequested) {
   // bindRequested blocks a second bind while the first is still connecting; onStop clears it
   // after unbinding.
   bindRequested = true;

   Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                              null, this, AudioService.class);

   intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

   bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
  }

  // The cache service is bound on each start when not already bound, and its connection requests a
  // state save.
  if (!cacheBound) {
   bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
  }

  // Each receiver listens in the default category; the action lists must match the strings
  // compared in its onReceive.
  if (serviceReceiver == null) {
   IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");

   intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
   intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
   intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
   intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");

   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

   serviceReceiver = new Audio230366.AudioServiceReceiver();

   if (serviceReceiver != null) {
    registerReceiver(serviceReceiver, intentFilter);
   }
  }

  if (ringtoneReceiver == null) {
   IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");

   intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");

   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

   ringtoneReceiver = new Audio230366.SetRingtoneReceiver();

   if (ringtoneReceiver != null) {
    registerReceiver(ringtoneReceiver, intentFilter);
   }
  }

  if (playlistReceiver == null) {
   IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_LOADED");

   intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
   intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_SAVED");
   intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
   intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230366.PlaylistManager.broadcast.ERROR");

   intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

   playlistReceiver = new Audio230366.PlaylistManagerReceiver();

   if (playlistReceiver != null) {
    registerReceiver(playlistReceiver, intentFilter);
   }
  }

  // Brings the controls up to date; it acts only if a service reference is already set.
  refreshPlaybackUi();
 }

 @Override
 protected void onStop() {
  super.onStop();

  // An expandable playlist is written to its file on stop, unless the manager is already saving or
  // expanding.
  if (playlistExpandable && !Audio230366_PlaylistManager.isSavingOrExpanding(this)) {
   savePlaylistFile();
  }

  // Stopping and unbinding happen in this order: the sync task is cancelled first, then services
  // are unbound and receivers unregistered, so no callback runs against a stopped screen.
  if (cacheSyncTask != null) {
   cacheSyncTask.cancel(true);
   cacheSyncTask = null;
  }

  if (serviceBound) {
   unbindService(playerConnection);
   serviceBound = false;

   bindRequested = false;
  }

  if (cacheBound) {
   unbindService(cacheConnection);
   cacheBound = false;
  }

  if (serviceReceiver != null) {
   unregisterReceiver(serviceReceiver);
   serviceReceiver = null;
  }

  if (ringtoneReceiver != null) {
   unregisterReceiver(ringtoneReceiver);
   ringtoneReceiver = null;
  }

  if (playlistReceiver != null) {
   unregisterReceiver(playlistReceiver);
   playlistReceiver = null;
  }

  // The cached title and seek bar views are dropped, and later calls look them up again.
  trackTitleView = null;
  seekBar = null;

  // Collapses the spinner and clears progressPending, so a new progress request after restart
  // starts fresh.
  stopProgress();
 }

 /**
  * Refreshes the seek bar, times, title and play buttons from the audio player service.
  */
 private void refreshPlaybackUi() {
  boolean trackLoaded = false;

  // The seek bar is re-fetched each time, since onStop clears the field.
  seekBar = (SeekBar) findViewById(R.id.seekbar);

  if (seekBar != null) {
   // The bar is enabled only while the service plays this playlist; otherwise it is disabled and
   // left as it is.
   if (audioService != null && isPlaylistPlaying()) {
    seekBar.setEnabled(true);

    // Before the track is prepared, the bar is reset to zero and no times are shown.
    trackLoaded = audioService.isPrepared();
    if (trackLoaded) {
     seekBar.setMax(audioService.getDuration());

     // A null title view means no lookup since onStop or playTrack, which is used as the signal to
     // reload the now-playing text.
     if (trackTitleView == null) {
      setTrackTitle(audioService.getNowPlayingText());
     }

     // -1 from the service means no position yet, shown as 0 and "0:00"; the same rule applies to
     // the duration.
     int position = audioService.getPosition();

     if (position != -1) {
      seekBar.setProgress(position);

      setCurrentTime(TimeFormatter.format(position));
     }
     else {
      seekBar.setProgress(0);

      setCurrentTime("0:00");
     }

     int totalTime = audioService.getDuration();

     if (totalTime != -1) {
      setTotalTime(TimeFormatter.format(totalTime));
     }
     else {
      setTotalTime("0:00");
     }

     // Starts the one-second polling in progressRunnable, which reposts itself while playback
     // continues.
     if (audioService.isPlaying()) {
      seekBar.postDelayed(progressRunnable, 1000L);
     }
    }
    else {
     seekBar.setProgress(0);
    }

    // Only user drags seek, and only while this playlist is the one playing; the time label
    // follows the drag in either case.
    seekBar.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser) {
           if (audioService != null) {
            if (isPlaylistPlaying()) {
             audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
           }
          }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }
        });

    // audioService is non-null on this path, since the outer check required it.
    updatePlayButtons(audioService.isPlaying());
   }
   else {
    seekBar.setEnabled(false);
   }
  }
 }

 @Override
 protected void onResume() {
  super.onResume();
 }

 @Override
 protected void onPause() {
  super.onPause();

  // The list position is saved on every pause so setupAdapter can restore it later.
  savePosition();

  retainingInstance = false;
 }

 @Override
 protected void onRestart() {
  super.onRestart();

  // Only manager-driven playlists are checked. EXPANDED means the manager finished a job while the
  // screen was stopped, so an expand is started again and reported through the receiver.
  if (playlistExpandable) {
   AdManager.refresh();
   PlaylistStatus status = Audio230366_PlaylistManager.getStatus(this);

   if (status == PlaylistStatus.EXPANDED) {
    // Service has expanded the new playlist while the activity was stopped

    expandPlaylist();
    return;
   }

   // A SAVED status leads to a reload from the file with the normal one-day limit.
   if (status == PlaylistStatus.SAVED) {
    startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
   }
  }
 }

 @Override
 protected void onRestoreInstanceState(Bundle state) {
  super.onRestoreInstanceState(state);
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  // The share item is shown as an icon only when shareInMenu is set; otherwise it is removed.
  MenuInflater inflater = getMenuInflater();

  inflater.inflate(R.menu.audio_list_options_menu, menu);

  if (shareInMenu) {
   MenuItem shareItem = menu.findItem(R.id.share);

   if (shareItem != null) {
    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    if (shareItem != null) {
     shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
     shareItem.setIcon(R.drawable.ic_share_black_24dp);
    }
   }
  }
  else {
   menu.removeItem(R.id.share);
  }

  // The refresh item is kept only when refreshPending is set, and any progress requested before
  // the menu existed is started now.
  if (refreshPending) {
   refreshItem = menu.findItem(R.id.refresh);

   if (progressPending) {
    startProgress();
   }
  }
  else {
   refreshItem = null;
   menu.removeItem(R.id.refresh);
  }

  return super.onCreateOptionsMenu(inflater, menu, false);
 }

 /**
  * Expands the refresh action view when the item exists. Otherwise the request is remembered in
  * progressPending for onCreateOptionsMenu.
  */
 private void startProgress() {
  boolean busy = true;

  if (refreshItem != null) {
   MenuItemCompat.expandActionView(refreshItem);
   busy = false;
  }

  progressPending = busy;
 }

 /**
  * Collapses the action view if present and always clears the pending flag.
  */
 private void stopProgress() {
  if (refreshItem != null) {
   MenuItemCompat.collapseActionView(refreshItem);
  }

  progressPending = false;
 }

 @Override
 protected void onUserLeaveHint() {
 }

 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  boolean success;
  Playlist.ShuffleMode shuffleMode = null;
  Playlist.RepeatMode repeatMode = null;
  Intent intent;

  // Items that leave success false fall through to the base class. The two shuffle items do so
  // after setting the mode.
  switch (item.getItemId()) {
   case R.id.goto_current_track:
    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

    success = true;

    break;

   // The list position is saved before the new expand, so the rebuilt list opens at the same row.
   case R.id.refresh:
    // Save the list position before the playlist is expanded again.

    savePosition();

    expandPlaylist();

    eventName();
    getActivityTitleForAnalytics();

    success = true;

    break;

   case R.id.repeat_mode_all:
    if (playlist != null) {
     repeatMode = Playlist.RepeatMode.ALL_TRACKS;

     setRepeatMode(repeatMode, null);

     success = true;
    }
    else {
     success = false;
    }

    break;

   case R.id.repeat_mode_off:
    if (playlist != null) {
     repeatMode = Playlist.RepeatMode.OFF;

     setRepeatMode(repeatMode, null);

     success = true;
    }
    else {
     success = false;
    }

    break;

   case R.id.repeat_mode_single:
    if (playlist != null) {
     repeatMode = Playlist.RepeatMode.ONE_TRACK;

     setRepeatMode(repeatMode, null);

     success = true;
    }
    else {
     success = false;
    }

    break;

   // With a prepared track the text is built from the service's now-playing text and uri.
   // Otherwise it describes the local current item, and it falls back to the app label when both
   // are empty.
   case R.id.share:
    String shareText = "";

    if (audioService != null && audioService.isPrepared()) {
     String nowPlaying = audioService.getNowPlayingText();

     if (nowPlaying != null && nowPlaying.length() > 0 &&
         !nowPlaying.equals(getString(R.string.no_track))) {
      shareText = getString(R.string.listening_to, nowPlaying);
     }

     AudioItem currentItem = audioService.getCurrentItem();

     if (currentItem != null && currentItem.hasUrl()) {
      if (shareText.length() > 0) {
       shareText += " ";
      }

      shareText += currentItem.uri;
     }
    }
    else if (playlist != null && playlist.getCurrentIndex() != -1) {
     // Reached only when the service has no prepared track and the local playlist has a current
     // index.
     shareText = describeItem(playlist.getCurrentItem());
    }

    if (shareText.length() == 0) {
     shareText = getString(R.string.listening_to, AppColors.getLabel(this, appColor));
    }

    intent = new Intent(Intent.ACTION_SEND);

    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, shareText);

    startActivity(intent);

    success = true;

    break;

   case R.id.shuffle_mode_off:
    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    setShuffleMode(shuffleMode, null);

    success = false;

    break;

   case R.id.shuffle_mode_on:
    shuffleMode = Playlist.ShuffleMode.SHUFFLE;

    setShuffleMode(shuffleMode, null);

    success = false;

    break;

   // The stop command is sent as a service intent; the item is consumed even when no service is
   // bound.
   case R.id.stop:
    if (audioService != null) {
     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

     startService(intent);
    }

    success = true;

    break;

   default:
    success = false;

    break;
  }

  if (!success) {
   if (super.onOptionsItemSelected(item)) {
    return true;
   }

   return false;
  }

  return true;
 }

 @Override
 public boolean onPrepareOptionsMenu(Menu menu) {
  SubMenu shuffleSubMenu;

  // Checks the submenu entries that match the stored shuffle and repeat modes before the menu
  // shows.
  MenuItem item = menu.findItem(R.id.shuffle_mode);

  if (item != null) {
   shuffleSubMenu = item.getSubMenu();

   if (shuffleSubMenu != null) {
    int itemId;
    MenuItem shuffleItem;
    Playlist.ShuffleMode playlistMode = getShuffleMode();

    itemId = playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

    shuffleItem = shuffleSubMenu.findItem(itemId);

    if (shuffleItem != null) {
     shuffleItem.setChecked(true);
    }
   }
  }

  item = menu.findItem(R.id.repeat_mode);

  if (item != null) {
   SubMenu repeatSubMenu;

   repeatSubMenu = item.getSubMenu();

   if (repeatSubMenu != null) {
    int itemId;
    MenuItem repeatItem;
    Playlist.RepeatMode repeatMode = getRepeatMode();

    switch (repeatMode) {
     case ALL_TRACKS:
      itemId = R.id.repeat_mode_all;

      break;

     case ONE_TRACK:
      itemId = R.id.repeat_mode_single;

      break;

     case OFF:
     default:
      itemId = R.id.repeat_mode_off;

      break;
    }

    repeatItem = repeatSubMenu.findItem(itemId);

    if (repeatItem != null) {
     repeatItem.setChecked(true);
    }
   }
  }

  return super.onPrepareOptionsMenu(menu);
 }

 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  // The code names the sound type. On a grant the stored pendingPosition picks the item, and a
  // denial sets nothing.
  switch (requestCode) {
   case REQUEST_SAVE_RINGTONE:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
     setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
    }

    break;

   case REQUEST_SAVE_NOTIFICATION_SOUND:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
     setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
    }

    break;

   case REQUEST_SAVE_ALARM_SOUND:
    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
     setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
    }

    break;

   default:
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    break;
  }

  // The pending request is cleared on every result, including codes passed to the base class.
  pendingRequestCode = -1;
  pendingPosition = -1;
 }

 @Override
 public void onSaveInstanceState(Bundle outState) {
  super.onSaveInstanceState(outState);

  // Written only when non-null, so onCreate reads null and knows no fetch was under way.
  if (pendingItem != null) {
   outState.putParcelable(SAVE_KEY_GETTING_TRACK_INFO, pendingItem);
  }

  outState.putString(SAVE_KEY_LAST_BAD_URL, lastBadUrl);
  outState.putBoolean(SAVE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

  // The scroll offset is read from the live dialog view only while it shows; otherwise the last
  // stored value is kept.
  if (showingTrackInfo && trackInfoView != null) {
   View scrollView = trackInfoView.findViewById(R.id.scrollview);

   if (scrollView != null) {
    trackInfoScrollY = scrollView.getScrollY();
    outState.putInt(SAVE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
   }
  }

  outState.putString(SAVE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
  outState.putString(SAVE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
  outState.putString(SAVE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
  outState.putString(SAVE_KEY_TRACK_INFO_YEAR, trackInfoYear);
  outState.putString(SAVE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
  outState.putString(SAVE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

  outState.putBoolean(SAVE_KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
  outState.putBoolean(SAVE_KEY_NEED_REFRESH_ACTION, refreshPending);
  outState.putBoolean(SAVE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
  outState.putString(SAVE_KEY_STATUS_TEXT, statusText);
 }

 @Override
 public Object onRetainCustomNonConfigurationInstance() {
  // Marks that the system is retaining an instance; onPause clears the mark.
  retainingInstance = true;

  return super.onRetainCustomNonConfigurationInstance();
 }

 /**
  * Reacts to the player control buttons being clicked.
  *
  * @param v Reference to the clicked view, which is used to determine which kind
  *          of button this is.
  */
 @Override
 public void onClick(View v) {
  // Play hands the playlist to the service and plays its current index (0 without a playlist).
  // Prev and next go to the service when it plays this playlist, and otherwise only move the local
  // index and redraw.
  Intent intent = null;

  if (v != null) {
   int id = v.getId();

   if (id == R.id.play) {
    if (audioService != null) {
     audioService.setPlaylist(playlist);
     audioService.startIndex = 0;

     intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

     // The track index extra tells the service which item to start.
     int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
     intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", currentTrack);
     intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

     startService(intent);

     eventName();
     getActivityTitleForAnalytics();
    }
   }
   else if (id == R.id.pause) {
    if (audioService != null) {
     intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

     startService(intent);
    }
   }
   else if (id == R.id.stop) {
    if (audioService != null) {
     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

     startService(intent);
    }
   }
   else if (id == R.id.prev) {
    if (isPlaylistPlaying()) {
     intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

     startService(intent);
    }
    else if (playlist != null) {
     // Without playback the local current index moves and the list redraws, so a later play starts
     // from the new track.
     playlist.previous();

     RecyclerView.Adapter adapter = recyclerView.getAdapter();

     if (adapter != null) {
      adapter.notifyDataSetChanged();
     }
    }
    else {
     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
   }
   else if (id == R.id.next) {
    if (isPlaylistPlaying()) {
     intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

     startService(intent);
    }
    else if (playlist != null) {
     playlist.advance(Playlist.AdvanceReason.MANUAL);

     RecyclerView.Adapter adapter = recyclerView.getAdapter();

     if (adapter != null) {
      adapter.notifyDataSetChanged();
     }
    }
    else {
     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
   }
   else if (id == R.id.indicator_shuffle) {
    // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    String msg;

    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
     shuffleMode = Playlist.ShuffleMode.SHUFFLE;
     msg = getString(R.string.audio_shuffle_is_on);
    }
    else {
     shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
     msg = getString(R.string.audio_shuffle_is_off);
    }

    setShuffleMode(shuffleMode, msg);
   }
   else if (id == R.id.indicator_repeat) {
    Playlist.RepeatMode repeatMode = getRepeatMode();

    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
    switch (repeatMode) {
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
 }

 /**
  * Plays a list item.
  *
  * @param position the position of the item being presented
  */
 @Override
 public void onItemClick(int position) {
  // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
  if (position < 0) {
   return;
  }

  playTrack(position);

  eventName();
  getActivityTitleForAnalytics();
 }

 /**
  * Plays the track specified with a track index.  If needed, binds the
  * audio service.
  *
  * @param index Playlist index of the item to be played.
  */
 private void playTrack(int index) {
  // Moves the local index, then, only when the adapter yields an item and a service reference
  // exists, hands the playlist to the service and sends a play command for that index. Without a
  // service only the local index changes.
  Intent intent = null;
  AudioItem selectedItem = null;

  if (playlist != null) {
   playlist.setCurrentIndex(index);
  }

  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

  if (adapter != null) {
   selectedItem = (AudioItem) adapter.getItem(index);
  }

  if (selectedItem != null) {
   if (audioService != null) {
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    audioService.setAutoPlay(false);

    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);

    startService(intent);

    // Clearing the cached title view makes the next refreshPlaybackUi reload the now-playing text.
    trackTitleView = null;

    // When unbound, the play intent itself is used to bind, and the connection callback refreshes
    // the UI; otherwise the refresh happens now.
    if (!serviceBound) {
     bindRequested = true;

     bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    else {
     refreshPlaybackUi();
    }
   }
  }
 }

 /**
  * Builds the menu that appears when the user presses and holds a list item.
  *
  * @param menu the context menu being built
  * @param position Adapter position of the item to be included in the menu.
  */
 @Override
 public void onCreateContextMenu(ContextMenu menu, int position) {
  // The item id of each entry is the playlist position and the group id is the action, so
  // onContextItemSelected recovers both.
  if (playlist == null || !playlist.isValidIndex(position)) {
   // Don't show a context menu for an item that is no longer valid.

   return;
  }

  AudioItem selectedItem = playlist.getItem(position);

  if (selectedItem != null) {
   menu.setHeaderTitle(selectedItem.title);
   menu.add(
       TRACK_INFO_CONTEXT_MENU_GROUP_ID,
       position,
       Menu.NONE,
       R.string.audio_context_menu_track_info
   );
  }
  else {
   menu.setHeaderTitle(R.string.audio_context_menu_title);
  }

  // The ringtone entry also needs telephony, which matches the check setAsSound makes.
  if (ringtoneEnabled && hasTelephony()) {
   menu.add(
       RINGTONE_CONTEXT_MENU_GROUP_ID,
       position,
       Menu.NONE,
       R.string.audio_context_menu_ringtone
   );
  }

  if (notificationEnabled) {
   menu.add(
       NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID,
       position,
       Menu.NONE,
       R.string.audio_context_menu_notification_sound
   );
  }

  if (alarmEnabled) {
   menu.add(
       ALARM_SOUND_CONTEXT_MENU_GROUP_ID,
       position,
       Menu.NONE,
       R.string.audio_context_menu_alarm_sound
   );
  }

  if (shareEnabled) {
   menu.add(
       SHARE_ID_CONTEXT_MENU_GROUP_ID,
       position,
       Menu.NONE,
       R.string.audio_context_menu_share
   );
  }
 }

 @Override
 public boolean onContextItemSelected(MenuItem item) {
  // An item id of -1 is not a playlist entry and goes to the base class.
  int playlistIndex = item.getItemId();

  if (playlistIndex == -1) {
   return super.onContextItemSelected(item);
  }

  int menuGroupId = item.getGroupId();
  Intent intent = null;
  boolean success = false;

  switch (menuGroupId) {
   case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
    if (playlist != null) {
     AudioItem selectedItem = playlist.getItem(playlistIndex);

     if (selectedItem != null) {
      selectedItem.type.isLive();
      // pendingItem is set before showDialog because onPrepareDialog reads it to start the fetch.
      pendingItem = selectedItem;

      showDialog(DIALOG_GETTING_TRACK_INFO);
     }
    }

    break;

   case RINGTONE_CONTEXT_MENU_GROUP_ID:
    if (ringtoneEnabled) {
     // Write-settings permission comes first; its result continues to the storage step, which
     // finally sets the sound.
     if (canWriteSettings()) {
      requestStoragePermission(REQUEST_SAVE_RINGTONE, playlistIndex);
     }
     else {
      requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, playlistIndex);
     }
    }

    break;

   case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID:
    if (notificationEnabled) {
     if (canWriteSettings()) {
      requestStoragePermission(REQUEST_SAVE_NOTIFICATION_SOUND, playlistIndex);
     }
     else {
      requestWriteSettingsPermission(REQUEST_SAVE_NOTIFICATION_SOUND, playlistIndex);
     }
    }

    break;

   case ALARM_SOUND_CONTEXT_MENU_GROUP_ID:
    if (alarmEnabled) {
     if (canWriteSettings()) {
      requestStoragePermission(REQUEST_SAVE_ALARM_SOUND, playlistIndex);
     }
     else {
      requestWriteSettingsPermission(REQUEST_SAVE_ALARM_SOUND, playlistIndex);
     }
    }

    break;

   case SHARE_ID_CONTEXT_MENU_GROUP_ID:
    // Share sends the item's description as plain text, falling back to the app label when the
    // description is empty.
    if (shareEnabled) {
     if (playlist != null) {
      AudioItem selectedItem = playlist.getItem(playlistIndex);

      if (selectedItem != null) {
       String shareText = describeItem(selectedItem);

       if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, AppColors.getLabel(this, appColor));
       }

       intent = new Intent(Intent.ACTION_SEND);

       intent.setType("text/plain");
       intent.putExtra(Intent.EXTRA_TEXT, shareText);
      }
      else {
       Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
     }
     else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
     }

     if (intent != null) {
      startActivity(intent);
     }
    }

    break;

   case CACHE_ITEM_ID_CONTEXT_MENU_GROUP_ID:
    // Downloads with autoplay, either through the bound cache service or by starting it with a
    // DOWNLOAD intent.
    if (playlist != null) {
     AudioItem audioItem = playlist.getItem(playlistIndex);

     if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
      if (cacheService != null) {
       // Download, playing as soon as possible

       cacheService.download(audioItem.uri, false, true);
      }
      else {
       intent = new Intent(
           "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
           null,
           getApplicationContext(),
           AudioCacheService.class
       );

       intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
       intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);

       startService(intent);
      }

      success = true;
     }
    }

    break;

   case CACHE_ON_ID_CONTEXT_MENU_GROUP_ID:
    if (playlist != null) {
     AudioItem audioItem = playlist.getItem(playlistIndex);

     if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
      if (cacheService != null) {
       // Download, not playing

       cacheService.download(audioItem.uri, false, false);
      }
      else {
       intent = new Intent(
           "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
           null,
           getApplicationContext(),
           AudioCacheService.class
       );

       intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
       intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);

       startService(intent);
      }
     }
    }

    break;

   case REMOVE_FROM_CACHE_ID_CONTEXT_MENU_GROUP_ID:
    // Cancelling a download needs the bound cache service; otherwise nothing happens.
    if (playlist != null && cacheService != null) {
     AudioItem audioItem = playlist.getItem(playlistIndex);

     if (audioItem != null) {
      cacheService.cancelDownload(audioItem.uri);
     }
    }

    break;

   case PLAY_ID_CONTEXT_MENU_GROUP_ID:
   case RESUME_ID_CONTEXT_MENU_GROUP_ID:
    playTrack(playlistIndex);

    success = true;

    break;

   case PAUSE_ID_CONTEXT_MENU_GROUP_ID:
    // Pause and stop act only when the item is the current one in the playlist the service is
    // playing.
    if (audioService != null && playlist != null &&
        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
     audioService.startIndex = 0;
     audioService.setAutoPlay(false);

     intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
     startService(intent);
    }

    break;

   case STOP_ID_CONTEXT_MENU_GROUP_ID:
    if (audioService != null && playlist != null &&
        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
     audioService.startIndex = 0;
     audioService.setAutoPlay(false);

     intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
     startService(intent);
    }

    break;

   case RESTART_ID_CONTEXT_MENU_GROUP_ID:
    // For the playing item the service seeks to zero and the cached item is reset. Otherwise only
    // the cache entry is reset, which needs the cache service. The list redraws when either
    // happened.
    if (audioService != null && playlist != null) {
     boolean positionReset = false;

     if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      audioService.seekTo(0);

      if (cacheService != null) {
       cacheService.setItemVersion(playlist.getUri(playlistIndex), 0);
      }

      positionReset = true;
     }
     else if (cacheService != null) {
      cacheService.setItemVersion(playlist.getUri(playlistIndex), 0);
      positionReset = true;
     }

     if (positionReset) {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();

      if (adapter != null) {
       adapter.notifyDataSetChanged();
      }
     }
    }

    break;

   case DELETE_CACHE_ID_CONTEXT_MENU_GROUP_ID:
    if (playlist != null) {
     AudioItem audioItem = playlist.getItem(playlistIndex);

     if (audioItem != null) {
      if (cacheService != null) {
       cacheService.deleteCachedFile(audioItem.uri);
      }
      else {
       intent = new Intent(
           "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
           null,
           getApplicationContext(),
           AudioCacheService.class
       );

       intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
       startService(intent);
      }
     }
    }

    break;

   default:
    return super.onContextItemSelected(item);
  }

  // Only the cache-and-play and play or resume actions record an analytics event.
  if (success) {
   eventName();
   getActivityTitleForAnalytics();
  }

  return true;
 }

 @Override
 protected Dialog onCreateDialog(int id) {
  Dialog dialog;

  switch (id) {
   case DIALOG_TRACK_INFO:
    LayoutInflater inflater = LayoutInflater.from(this);
    // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
    // its scroll offset.
    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

    // OK and cancel both clear showingTrackInfo, so recreation does not reopen a dialog the user
    // closed.
    DialogInterface.OnClickListener onClickListener =
        new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(final DialogInterface dialog, final int whichButton) {
          Audio230366.this.showingTrackInfo = false;
         }
        };

    DialogInterface.OnCancelListener onCancelListener =
        new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(final DialogInterface dialog) {
          Audio230366.this.showingTrackInfo = false;
         }
        };

    dialog = new AlertDialog.Builder(this).
        setView(trackInfoView).
        setPositiveButton(android.R.string.ok, onClickListener).
        setOnCancelListener(onCancelListener).
        create();

    break;

   case DIALOG_GETTING_TRACK_INFO:
    ProgressDialog progress = new ProgressDialog(this);

    progress.setMessage(getString(R.string.getting_track_info));
    progress.setIndeterminate(true);

    // Cancelling while a task runs stops it, forgets the item and removes the dialog, so the next
    // request builds a fresh one.
    progress.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
          if (currentTask != null) {
           currentTask.cancel(true);
           currentTask = null;

           pendingItem = null;
           removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
         }
        });

    dialog = progress;

    break;

   default:
    dialog = super.onCreateDialog(id);

    break;
  }

  return dialog;
 }

 @Override
 protected void onDestroy() {
  super.onDestroy();
  // blinkTimer is assigned where it is declared, so it exists here; stopping it ends the blink
  // callbacks.
  blinkTimer.stop();

  if (currentTask != null) {
   currentTask.cancel(true);
   currentTask = null;
  }

  // The service reference is dropped last, after the task that might call back is cancelled.
  pendingItem = null;

  audioService = null;
 }

 @Override
 protected void onPrepareDialog(int id, Dialog dialog) {
  // The info dialog is refilled on each show. The progress dialog starts the matching fetch,
  // because removeDialog forces it to be recreated and prepared again each time.
  super.onPrepareDialog(id, dialog);

  switch (id) {
   case DIALOG_TRACK_INFO:
    // Each section's heading, divider and text are shown together when the value is non-empty and
    // hidden together otherwise.
    if (showingTrackInfo && trackInfoView != null) {
     TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

     if (textView != null) {
      // An empty or null title shows the track_has_no_title string instead.
      String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
          trackInfoTitle : getString(R.string.track_has_no_title);

      textView.setText(titleText);
     }

     View heading = trackInfoView.findViewById(R.id.artist_heading);
     View line = trackInfoView.findViewById(R.id.artist_line);
     textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

     if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
      if (heading != null) {
       heading.setVisibility(View.VISIBLE);
      }

      if (line != null) {
       line.setVisibility(View.VISIBLE);
      }

      if (textView != null) {
       textView.setText(trackInfoArtist);
       textView.setVisibility(View.VISIBLE);
      }
     }
     else {
      if (heading != null) {
       heading.setVisibility(View.GONE);
      }

      if (line != null) {
       line.setVisibility(View.GONE);
      }

      if (textView != null) {
       textView.setVisibility(View.GONE);
      }
     }

     heading = trackInfoView.findViewById(R.id.album_heading);
     line = trackInfoView.findViewById(R.id.album_line);
     textView = (TextView) trackInfoView.findViewById(R.id.album_text);

     if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
      if (heading != null) {
       heading.setVisibility(View.VISIBLE);
      }

      if (line != null) {
       line.setVisibility(View.VISIBLE);
      }

      if (textView != null) {
       textView.setText(trackInfoAlbum);
       textView.setVisibility(View.VISIBLE);
      }
     }
     else {
      if (heading != null) {
       heading.setVisibility(View.GONE);
      }

      if (line != null) {
       line.setVisibility(View.GONE);
      }

      if (textView != null) {
       textView.setVisibility(View.GONE);
      }
     }

     heading = trackInfoView.findViewById(R.id.year_heading);
     line = trackInfoView.findViewById(R.id.year_line);
     textView = (TextView) trackInfoView.findViewById(R.id.year_text);

     if (trackInfoYear != null && trackInfoYear.length() > 0) {
      if (heading != null) {
       heading.setVisibility(View.VISIBLE);
      }

      if (line != null) {
       line.setVisibility(View.VISIBLE);
      }

      if (textView != null) {
       textView.setText(trackInfoYear);
       textView.setVisibility(View.VISIBLE);
      }
     }
     else {
      if (heading != null) {
       heading.setVisibility(View.GONE);
      }

      if (line != null) {
       line.setVisibility(View.GONE);
      }

      if (textView != null) {
       textView.setVisibility(View.GONE);
      }
     }

     heading = trackInfoView.findViewById(R.id.shoutcast_heading);
     line = trackInfoView.findViewById(R.id.shoutcast_line);
     textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

     if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
      if (heading != null) {
       heading.setVisibility(View.VISIBLE);
      }

      if (line != null) {
       line.setVisibility(View.VISIBLE);
      }

      if (textView != null) {
       textView.setText(trackInfoShoutcast);
       textView.setVisibility(View.VISIBLE);
      }
     }
     else {
      if (heading != null) {
       heading.setVisibility(View.GONE);
      }

      if (line != null) {
       line.setVisibility(View.GONE);
      }

      if (textView != null) {
       textView.setVisibility(View.GONE);
      }
     }

     heading = trackInfoView.findViewById(R.id.description_heading);
     line = trackInfoView.findViewById(R.id.description_line);
     textView = (TextView) trackInfoView.findViewById(R.id.description_text);

     if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
      if (heading != null) {
       heading.setVisibility(View.VISIBLE);
      }

      if (line != null) {
       line.setVisibility(View.VISIBLE);
      }

      if (textView != null) {
       textView.setText(trackInfoDescription);
       textView.setVisibility(View.VISIBLE);

       // Restore the saved scroll position of the dialog

       final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

       if (scrollView != null) {
        // Posted so the scroll runs after the text has been laid out; earlier, the content would
        // be too short to reach the offset.
        scrollView.post(
            new Runnable() {
             @Override
             public final void run() {
              scrollView.scrollTo(0, trackInfoScrollY);
             }
            }
        );
       }
      }
     }
     else {
      if (heading != null) {
       heading.setVisibility(View.GONE);
      }

      if (line != null) {
       line.setVisibility(View.GONE);
      }

      if (textView != null) {
       textView.setVisibility(View.GONE);
      }
     }
    }

    break;

   case DIALOG_GETTING_TRACK_INFO:
    // Picks the fetch by item kind: stream metadata for live streams, tags from the packaged asset
    // for asset items, and tags from the remote file otherwise.
    final AudioItem selectedItem = pendingItem;

    if (selectedItem != null) {
     if (selectedItem.type.isLive()) {
      // Live streams only offer shoutcast metadata, fetched from the remote server.

      if (isNewUrl(selectedItem.uri)) {
       // A live URL that failed before skips the network and shows the plain title at once.
       pendingItem = selectedItem;

       TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
        @Override
        public void onTrackInfo(TrackInfo2 info) {
         showTrackInfo(selectedItem, info);
        }

        @Override
        public void onTrackInfoError(String item, Exception e) {
         // The failing URL is remembered so later requests for it skip the network.
         lastBadUrl = selectedItem.uri;
         showTrackInfo(selectedItem, TrackInfo2.empty());
        }
       };

       StreamMetadataTask remoteTask = new StreamMetadataTask(infoListener);

       currentTask = remoteTask;

       remoteTask.execute(new String[]{selectedItem.uri});

       return;
      }

      showTrackInfo(selectedItem, TrackInfo2.empty());

      return;
     }

     pendingItem = selectedItem;

     // Tag results replace the progress dialog with the info dialog directly; errors go through
     // showTrackInfo with empty info.
     TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
      @Override
      public void onTrackInfo(TrackInfo2 info) {
       currentTask = null;
       pendingItem = null;

       removeDialog(DIALOG_GETTING_TRACK_INFO);

       // The tag title wins when non-empty; otherwise the item title is used.
       trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : selectedItem.title;
       trackInfoAlbum = info.album;
       trackInfoArtist = info.artist;
       trackInfoYear = info.year;
       trackInfoShoutcast = "";
       trackInfoDescription = selectedItem.description;
       trackInfoScrollY = 0;

       showingTrackInfo = true;

       showDialog(DIALOG_TRACK_INFO);
      }

      @Override
      public void onTrackInfoError(String item, Exception e) {
       showTrackInfo(selectedItem, TrackInfo2.empty());
      }
     };

     if (selectedItem.isAsset()) {
      AssetInfoTask assetTask = new AssetInfoTask(tagsListener);

      currentTask = assetTask;

      try {
       String filename = selectedItem.uri;
       String folder = playlist != null ? playlist.folder : null;
       // The asset path joins folder and file, for example folder "audio" and uri "a.mp3" give
       // "audio/a.mp3"; a null or empty folder leaves "a.mp3".
       String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

       // AssetManager.openFd throws an IOException, for example for a missing asset, which is
       // handled below.
       assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

       return;
      }
      catch (IOException exception) {
       exception.printStackTrace();

       // On failure the empty-info dialog is posted so it opens after this prepare call finishes.
       currentTask = null;
       pendingItem = null;

       if (handler != null) {
        handler.post(
            new Runnable() {
             @Override
             public final void run() {
              showTrackInfo(selectedItem, TrackInfo2.empty());
             }
            }
        );
       }

       return;
      }
     }

     // The audio file is read from its remote URL

     FileInfoTask remoteTask = new FileInfoTask(tagsListener);

     // The tags are read from the item's remote URL.
     currentTask = remoteTask;

     remoteTask.execute(new String[]{selectedItem.uri});

     return;
    }

    // With no pending item, for example after recreation without one, the progress dialog is
    // removed on the next loop turn.
    if (handler != null) {
     handler.post(
         new Runnable() {
          @Override
          public final void run() {
           removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
         }
     );
    }

    break;

   default:
    break;
  }
 }

 private void showMessage(String message) {
  if (message != null && message.length() > 0) {
   // The toast is created once and its text replaced on each call.
   if (toast == null) {
    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
   }

   if (toast != null) {
    toast.setText(message);
    toast.show();
   }
  }
 }

 @Override
 public void onDelayedAdLoad() {
  super.onDelayedAdLoad();

  LinearLayout layout =
      (LinearLayout) findViewById(R.id.contentAdLayout);

  AdManager.loadBanner(this, layout);
 }

 /**
  * Like setCurrentTime, this looks the label up only when the field is null and does nothing if
  * the layout lacks it.
  */
 private void setTotalTime(String timeString) {
  if (totalTimeView == null) {
   totalTimeView = (TextView) findViewById(R.id.time_total);
  }

  if (totalTimeView != null) {
   totalTimeView.setText(timeString);
  }
 }

 private void setCurrentTime(String timeString) {
  if (currentTimeView == null) {
   currentTimeView = (TextView) findViewById(R.id.time_current);
  }

  if (currentTimeView != null) {
   currentTimeView.setText(timeString);
  }
 }

 private void setTrackTitle(String title) {
  // statusText is stored even when the view is missing, so onSaveInstanceState keeps it.
  statusText = title;

  if (trackTitleView == null) {
   trackTitleView = (TextView) findViewById(R.id.track_title);
  }

  if (trackTitleView != null) {
   trackTitleView.setText(title);
  }
 }

 // Blinks the current time while playback is paused.
 private BlinkTimer blinkTimer = new BlinkTimer(
     new Runnable() {

      // Starts false, so the first tick hides the time. The flag is not reset on stop, which is
      // why callers set the label visible themselves after stopping the timer.
      private boolean blinkVisible = false;

      @Override
      public final void run() {
       if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

        blinkVisible = !blinkVisible;
       }
      }

     }
 );

 /**
  * Updates the seek bar and current time once a second while the track is playing.
  */
 private Runnable progressRunnable = new Runnable() {
  @Override
  public void run() {
   // Reposts itself every second while the service plays. A null service or seek bar, which onStop
   // causes, or a non-playing service ends the chain.
   if (audioService != null) {
    if (seekBar != null) {
     int position = audioService.getPosition();

     if (position != -1) {
      seekBar.setProgress(position);

      setCurrentTime(TimeFormatter.format(position));
     }
     else {
      // setProgress clamps -1 to the bar's minimum, 0, while the label shows "0:00".
      seekBar.setProgress(position);

      setCurrentTime("0:00");
     }

     if (audioService.isPlaying()) {
      seekBar.postDelayed(progressRunnable, 1000L);
     }
    }
   }
  }
 };

}
