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
import android.content.res.AssetManager;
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
 * Acts as the click listener for the transport buttons and as both listener interfaces of
 * PlaylistAdapter, so row taps arrive in onItemClick and context menus are filled in
 * onCreateContextMenu with the row position.
 */
public class Audio230338 extends AndromoActivity implements View.OnClickListener
        , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Theme colour id; -1 means not yet resolved, and onCreate replaces it with
     * AppColors.getDefaultColor. The share actions pass it to AppColors.getLabel when there is no
     * track title to share.
     */
    int themeId = -1;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState, restored
     * in onCreate and applied in onPrepareDialog by a posted scrollTo; showTrackInfoDialog resets
     * it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Title and description text for the track info dialog; onPrepareDialog hides any section
     * whose text is null or empty, and these strings survive recreation through the saved-state
     * bundle.
     */
    String trackInfoTitle, trackInfoDescription;
    /**
     * Album, artist, year and server-statistics text for the same dialog; showTrackInfoDialog sets
     * the first three to empty strings, so those sections stay hidden unless another path fills
     * them.
     */
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;

    private static boolean sInitialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed key material.
     */
    private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Holds PERMISSION_RINGTONE, PERMISSION_NOTIFICATION or PERMISSION_ALARM while a permission
   * request or the system write-settings screen is outstanding, and PERMISSION_NONE otherwise; the
   * same value is used as the runtime permission request code.
   */
  private int pendingPermissionRequest = PERMISSION_NONE;
  /**
   * Playlist position of the track waiting on that permission; -1 when nothing is pending. Both
   * fields are cleared together on every path that ends or cancels a request.
   */
  private int pendingTrackIndex = -1;
  /**
   * Display rotation recorded at the end of onCreate; stays -1 when no display is available.
   */
  private int lastRotation = -1;
  /**
   * Primary toolbar colour from onToolbarSwatchReady, also painted as the background of the
   * controls bar.
   */
  private int toolbarColor;

  /**
   * Player service reference. Set in onServiceConnected and left in place by
   * onServiceDisconnected; only onDestroy clears it, so serviceBound, not a null check, tells
   * whether the binding is live.
   */
  private AudioService audioService;
  /**
   * Cache service reference; the context-menu download actions call it directly when present and
   * fall back to explicit intents when it is null.
   */
  private AudioCacheService cacheService;
  /**
   * True while the track info dialog is on screen; cleared by its OK button or by cancel, and
   * saved so a recreated activity knows the dialog came back.
   */
  boolean showingTrackInfo;
  /**
   * Item whose track info was asked for. onContextItemSelected sets it before
   * showDialog(DIALOG_WAITING), and onPrepareDialog reads it to choose and start the fetch;
   * showTrackInfoDialog and the cancel paths clear it.
   */
  AudioItem pendingTrackItem;
  /**
   * URL that isUrlNew treats as known to fail, so live items with this URL skip the metadata
   * fetch; volatile makes a write from any thread visible to reads on the main thread.
   */
  volatile String lastFailedUrl;
  /**
   * Background fetch for track info, kept so the waiting dialog's cancel and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * True between cacheConnection's connect and disconnect callbacks, or until onStop unbinds.
   */
  private boolean cacheBound;
  /**
   * Mirrors the player binding: set in onServiceConnected, cleared on disconnect and in onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService has been called but no connection has arrived yet, so onStart does not
   * bind a second time; onStop resets it together with serviceBound.
   */
  private boolean bindRequested = false;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  /**
   * Enable switches for the ringtone, notification and alarm entries; onCreateContextMenu adds an
   * entry only when its switch is on, and onContextItemSelected checks the switch again before
   * acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;

  /**
   * Both false here: onCreateOptionsMenu removes the share action and onCreateContextMenu adds no
   * share entry while they stay false.
   */
  private boolean showShareButton = false;
  private boolean shareEnabled = false;
   
  /**
   * True when the resource arrays describe a playlist that the playlist manager must load or
   * expand; it decides the onCreate, onRestart and onStop paths and is saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * Remembers that the refresh spinner was requested before the options menu existed;
   * onCreateOptionsMenu starts it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh action stays in the options menu; set for expandable playlists only.
   */
  private boolean needRefreshAction;
  /**
   * True only on a fresh launch with no saved state. Cleared by the first check that has both a
   * playlist and a service, in refreshPlaylistView or onServiceConnected, so rotation never
   * restarts playback.
   */
  private boolean pendingAutoPlay;

  /**
   * The playlist shown in the list. It may be replaced by the service's own Playlist object when
   * the two match, or by the list the manager loads, so other code must not keep an older
   * reference.
   */
  private Playlist playlist;
  /**
   * Phase of the blinking current-time text; each blinker tick shows the view when true, hides it
   * when false, then flips.
   */
  private boolean blinkOn = false;

  /**
   * Last text handed to setTrackTitleText, saved and restored so the title survives recreation;
   * the Stopped and now-playing handlers compare it with the no-track string.
   */
  String statusText;

  /**
   * Views cached on first use by the setters below. onStop nulls trackTitleView and seekBar so the
   * next use looks them up again.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView currentTimeView;
  private TextView totalTimeView;

  /**
   * Cleared when the cache service disconnects.
   */
  private LoadTask pendingTask;
  /**
   * Content view of the track info dialog, inflated in onCreateDialog and searched by
   * onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Single Toast reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
 
  /**
   * Cancelled and dropped in onStop when present.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Receivers created and registered in onStart and unregistered and nulled in onStop; null means
   * not registered, which is what stops a second registration.
   */
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  
  /**
   * Tints for active and inactive controls; applyColorTheme overwrites both, first from onCreate
   * and again when the toolbar swatch arrives.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Created with the no-argument constructor while the activity is constructed, so it posts to the
   * looper of that thread, the main thread; showTrackInfoDialog and onPrepareDialog post UI work
   * through it.
   */
  private final Handler handler = new Handler();

  /**
   * Read from PodcastPreferences at each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Refresh action found in onCreateOptionsMenu; null until the menu is built or when the refresh
   * action is removed, in which case the spinner calls only record the request.
   */
  private MenuItem refreshMenuItem;

   /**
    * Binding callbacks for AudioService. The binder must be a ServiceBinder whose serviceRef
    * holds the AudioService, or the cast fails.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {

     // Called on the main thread once binding completes. Order matters: audioService is stored
     // first because bindPlayerUi, the playlist sync and the indicator refresh all read it.
     @Override
     public final void onServiceConnected(ComponentName name, IBinder binder) {
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         bindPlayerUi();
         // onStop stopped the blinker, so a service that is still paused when the activity rebinds
         // gets its blinking time text back here.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
             if (blinker != null) {
                 blinker.start();
             }
         }
         
        // The service may outlive this activity, so its playlist is compared with ours before
        // anything is handed over.
        if (playlist != null && audioService != null) {
            //Check if the service already has a playlist loaded
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no tracks simply adopts the activity's list, with start index 0 and
            // autoplay off, so nothing starts playing.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
            }
            else {
                // See if the service's playlist matches our playlist
                if (playlist.matches(servicePlaylist)) {

                    // Switch to the service's playlist, so we can remember the order and index
                    playlist = servicePlaylist;
                    // Same reset as the empty case, so adopting the service's list does not change
                    // what is playing.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Tell the view to use the service's playlist, so we see the current order
                    PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter is null when refreshPlaylistView has not run yet, for example
                    // while the manager is still loading the list.
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }

            // Autoplay happens at most once per fresh launch. The flag is cleared after the first
            // check, so reconnecting after rotation does not restart playback.
            if (pendingAutoPlay) {
                // Example: a fresh launch finds the service Stopped, so track 0 starts; a service
                // Paused on this same playlist is left paused, but one Paused on another playlist
                // is replaced by track 0 of this one.
                boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }

         //Get shuffle and repeat mode
         Playlist.ShuffleMode shuffleMode = loadShuffleMode();
         // Indicators are drawn from the saved preferences, not from the service, so they match
         // what the options menu shows.
         updateShuffleIndicator(shuffleMode);
         Playlist.RepeatMode repeatMode = loadRepeatMode();
         updateRepeatIndicator(repeatMode);
     }

     @Override
     public final void onServiceDisconnected(ComponentName name) {
         // audioService keeps its old reference after this; only serviceBound records the loss.
         serviceBound = false;
     }

 };

  /**
   * Binding callbacks for AudioCacheService; as with the player, the binder must be a
   * ServiceBinder.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
       cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
       cacheBound = true;
       // Right after binding, the cache service is given this activity's cache data file name
       // through requestSave.
       cacheService.requestSave("Audio230338_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        pendingTask = null;
    }

  };

  // Toggles the visibility of the current time text
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
          // Does nothing until setCurrentTimeText or bindPlayerUi has found the time view.
          if (currentTimeView != null) {
              if (blinkOn) {
                  currentTimeView.setVisibility(View.VISIBLE);
              }
              else {
                  currentTimeView.setVisibility(View.INVISIBLE);
              }
              // blinkOn starts false, so the first tick hides the time, the second shows it, and
              // so on.
              blinkOn = !blinkOn;
          }
      }
  });

    /**
     * Refreshes the seek bar and current time once, then reposts itself one second later while the
     * service reports playing; after a pause or stop the chain ends on its own, and bindPlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getPosition();
                    // getPosition gives -1 when no position is known; the bar then gets -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {

                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    //Don't post a progress update if not playing
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the delayed run happens on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

  @Override
  protected boolean isParentReachable() {
     // Delegates to the shared ParentChecker with this activity and the key material.
     return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
     // Parent class names come from the string array resource activity_000_classes.
     String[] names = getResources().getStringArray(R.array.activity_000_classes);
     return names;
  }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saved on every pause, so the list position and track index are written before the activity
    // can be killed in the background.
    savePlaylistState();
    // Cleared here so the flag only holds across the configuration change that set it.
    retainingInstance = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

     // Coming back from the background, an expandable playlist is re-checked: an EXPANDED status
     // expands again and skips loading, and a SAVED status reloads the saved file with a one-day
     // maximum age.
     if (playlistExpandable) {
         // Ads are refreshed only on this expandable path.
         AdManager.refresh();

          // See whether the playlist has expanded, or needs to be loaded
          PlaylistStatus status = Audio230338_PlaylistManager.readStatus(this);
          if (status == PlaylistStatus.EXPANDED) {
              expandPlaylist();
              return;
          }
          if (status == PlaylistStatus.SAVED) {
              // 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is widened to
              // long.
              final long oneDayMilliseconds = 1000 * 60 * 60 * 24;
              loadPlaylistFile(oneDayMilliseconds);
          }
      }
 }

  @Override
  protected void onResume() {
     super.onResume();
 }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
      // Set when the activity is about to be recreated for a configuration change; onPause clears
      // it again.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

     // Only a pending item is stored; onCreate reads its presence as proof that the waiting dialog
     // was up.
     if (pendingTrackItem != null) {
         savedInstanceState.putParcelable(StateGettingTrack, pendingTrackItem);
     }

     // putString accepts null, so an absent failed URL round-trips as null.
     savedInstanceState.putString(StateLastBad7Html, lastFailedUrl);
     savedInstanceState.putBoolean(StateShowingTrackInfo, showingTrackInfo);

     // The scroll offset is saved only while the dialog is up and its scroll view exists;
     // otherwise the key is absent and onCreate falls back to 0.
     if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
             trackInfoScrollY = scrollView.getScrollY();
             savedInstanceState.putInt(StateTrackInfoScrollY, trackInfoScrollY);
         }
     }

     savedInstanceState.putString(StateTrackInfoTitle, trackInfoTitle);
     savedInstanceState.putString(StateTrackInfoAlbum, trackInfoAlbum);
     savedInstanceState.putString(StateTrackInfoArtist, trackInfoArtist);
     savedInstanceState.putString(StateTrackInfoYear, trackInfoYear);
     savedInstanceState.putString(StateTrackInfoShoutcast, trackInfoShoutcast);
     savedInstanceState.putString(StateTrackInfoDescription, trackInfoDescription);

     // Spinner, refresh-action and expandable flags are saved so a recreated activity that finds
     // the manager still busy keeps the same options menu.
     savedInstanceState.putBoolean(StateProgressInAction, startProgressWhenReady);
     savedInstanceState.putBoolean(StateNeedRefreshAction, needRefreshAction);    
     savedInstanceState.putBoolean(StatePlaylistExpandable, playlistExpandable);
     // The title text goes out under the key StatusText.
     savedInstanceState.putString(StateTrackTitle, statusText);
 }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

     // Result of the system write-settings screen opened by requestWriteSettingsPermission; the
     // result code is ignored and canWriteSettings is asked directly.
     if (requestCode == REQUEST_WRITE_SETTINGS) {

             if (canWriteSettings()) {

                 //Retry the request that was waiting for the settings permission
                 if (pendingPermissionRequest != PERMISSION_NONE && pendingTrackIndex != -1) {
                     // Continues the chain: with settings access granted, the storage permission
                     // is checked next for the same sound type and track.
                     setTrackSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                 }
             }
             else {

                 //Just have the user try again
                 pendingPermissionRequest = PERMISSION_NONE;
                 pendingTrackIndex = -1;
             }
     }

     // Every request code, including this one, also reaches the base class.
     super.onActivityResult(requestCode, resultCode, data);
 }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStart() {
     super.onStart();

     //Get the player type
     playerType = PodcastPreferences.getPlayerType(this);

     // Binding is guarded by both flags: serviceBound covers a live connection and bindRequested
     // covers one still in flight, so repeated onStart calls bind once.
     if (!serviceBound && !bindRequested) {
      bindRequested = true;
      // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
      // service if it is not running.
      Intent playerIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START"
              , null, this, AudioService.class);
      playerIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
      bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
     }

     // Cache binding has no in-flight flag, only cacheBound.
     if (!cacheBound) {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
     }
     
     // Receivers live from onStart to onStop; a null field means not registered.
     if (audioServiceReceiver == null) {

         IntentFilter playerFilter
                 = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
         playerFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
         playerFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
         playerFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
         playerFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
         playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
             registerReceiver(audioServiceReceiver, playerFilter);
         }
     }
     
     if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
             registerReceiver(setRingtoneReceiver, ringtoneFilter);
         }
  }

     // Playlist manager results (loaded, not loaded, saved, expanded, error) arrive here and are
     // handled by PlaylistManagerReceiver.
     if (playlistManagerReceiver == null) {
      IntentFilter managerFilter = new IntentFilter();
         managerFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.broadcast.PLAYLIST_LOADED");
         managerFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         managerFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.broadcast.PLAYLIST_SAVED");
         managerFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         managerFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.broadcast.ERROR");
         managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
             registerReceiver(playlistManagerReceiver, managerFilter);
         }
     }

     // Called although the player binding may not have connected yet; without a service
     // bindPlayerUi only disables the seek bar, and onServiceConnected repeats the call.
     bindPlayerUi();
 }

     /**
      * Brings the seek bar, time labels, title and play/pause buttons in line with the service.
      * Without a seek bar in the layout nothing happens; without a service, or when the service
      * plays another playlist, the bar is disabled and the method returns before touching the
      * buttons.
      */
     private void bindPlayerUi() {

         seekBar = (SeekBar)findViewById(R.id.seekbar);
         if (seekBar == null) {
             return;
         }

         if (audioService == null || !isPlayingCurrentPlaylist()) {
             seekBar.setEnabled(false);
             return;
         }

         seekBar.setEnabled(true);
         // Until the service is prepared there is no duration, so the bar is reset to 0 and its
         // maximum left as it was.
         if (audioService.isPrepared()) {

             // Max and progress both come from the service, in the units getPosition and
             // getDuration share, so TimeFormatter renders both alike.
             seekBar.setMax(audioService.getDuration());
             String trackTitle;
             // The title is pulled from the service only when no title view is cached yet, which
             // is the case after onStop or playTrackAt cleared it.
             if (trackTitleView == null) {
                 trackTitle = audioService.getNowPlayingText();
                 setTrackTitleText(trackTitle);
             }
             int position = audioService.getPosition();
             if (position != -1) {
                 seekBar.setProgress(position);
                 setCurrentTimeText(TimeFormatter.format(position));
             }
             else {
                 seekBar.setProgress(0);
                 setCurrentTimeText("0:00");
             }

             // A duration of -1 shows 0:00 as the total time.
             int duration = audioService.getDuration();
             if (duration != -1) {
                 setTotalTimeText(TimeFormatter.format(duration));
             }
             else {
                 setTotalTimeText("0:00");
             }
             
             // Starts the once-a-second progressUpdater chain; it stops itself when playback
             // stops.
             if (audioService.isPlaying()) {
                 seekBar.postDelayed(progressUpdater, 1000);
             }
         }
         else {
             seekBar.setProgress(0);
         }

         // A fresh listener is set on each call, replacing the previous one.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 // Only user drags seek; setProgress calls from code report fromUser false and are
                 // ignored.
                 if (fromUser) {
                     if (audioService != null) {
                         //Update audio controller if it is playing the current playlist track
                         if (isPlayingCurrentPlaylist()) {
                             // Seeking is sent only when the service is on this playlist;
                             // otherwise only the label moves.
                             audioService.seekTo(progress);
                         }
                         setCurrentTimeText(TimeFormatter.format(progress));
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

         //Set the current state of the play/pause buttons
         updatePlayPauseButtons(audioService.isPlaying());
     }

  @Override
  protected void onStop() {
     super.onStop();

     // An expandable playlist the manager is not already saving or expanding is handed over and
     // saved before the activity goes to the background.
     if (playlistExpandable) {
         // The playlist is handed to the manager for saving only when the manager is not already
         // saving or expanding, so no second request is issued while one runs.
         if (!Audio230338_PlaylistManager.isSavingOrExpanding(this)) {
             savePlaylistToService();
         }
     }

     // A running cache sync is cancelled with interruption before the services it reads are
     // unbound.
     if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
     }

     // bindRequested is reset along with serviceBound so the next onStart binds again.
     if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
     }

     if (cacheBound) {
         unbindService(cacheConnection);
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

     // Cached views are dropped so the next use looks them up again.
     trackTitleView = null;
     seekBar = null;

     // onServiceConnected starts the blinker again when the service is paused after rebinding.
     if (blinker != null) {
         blinker.stop();
     }

     // Also clears startProgressWhenReady, so a spinner requested before stopping does not start
     // by itself later.
     stopRefreshIndicator();
 }

  @Override
  protected void onDestroy() {
      super.onDestroy();

      // cancel(true) also interrupts the fetch's worker thread if it is running.
      if (trackInfoTask != null) {
          trackInfoTask.cancel(true);
          trackInfoTask = null;
      }
      pendingTrackItem = null;
      // The only place audioService is cleared.
      audioService = null;
  }

     /**
      * Stores the first fully visible row under listIndex in this activity's own preferences, plus
      * the playlist's playback state name and current index when a playlist exists. Example: with
      * rows 3 to 9 fully visible, listIndex is 3; with no fully visible row, NO_POSITION (-1)
      * becomes 0. refreshPlaylistView reads listIndex back.
      */
     private void savePlaylistState() {
         
         if (layoutManager != null) {
             int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
             if (pos == RecyclerView.NO_POSITION) {
                 pos = 0;
             }
             SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
             if (prefs != null) {
                 SharedPreferences.Editor editor = prefs.edit();
                 if (editor != null) {
                     editor.putInt("listIndex", pos);
                     if (playlist != null) {
                         editor.putString("playerState", playlist.playbackState.name());
                         editor.putInt("currentTrack", playlist.getCurrentIndex());
                     }
                     // commit writes synchronously, so the values are stored when this returns.
                     editor.commit();
                 }
             }
         }
     }

  @Override
  protected void setContentView() {
       setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedState) {
      super.onCreate(savedState);

       setToolbarTitle(R.string.Audio230338_activity_title);

       // The controls bar is a ViewStub swapped for music_controls; setInflatedId(View.NO_ID)
       // keeps the id given in the inflated layout instead of overriding it.
       ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
       if (controlsStub != null) {
           controlsStub.setLayoutResource(R.layout.music_controls);
           controlsStub.setInflatedId(View.NO_ID);
           View bottomControls = controlsStub.inflate();
           // If inflation yields nothing the stub is hidden.
           if (bottomControls == null) {
               controlsStub.setVisibility(View.GONE);
           }
       }

       // Buttons are looked up only if not already cached; each button that exists routes its
       // clicks to onClick.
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

       // Shuffle and repeat indicators are clickable too; onClick toggles shuffle and cycles
       // repeat.
       final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
       if (shuffleIndicator != null) {
           shuffleIndicator.setOnClickListener(this);
       }

       ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
       if (repeatIndicator != null) {
           repeatIndicator.setOnClickListener(this);
       }

    // Get a handle to the RecyclerView.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    // Block the RecyclerView from resizing for each change in content, for better performance
    recyclerView.setHasFixedSize(true);

  // Kept in a field so savePlaylistState and refreshPlaylistView can read and restore the scroll
  // position.
  layoutManager = new LinearLayoutManager(this);

    // Set layout manager to position the items
    recyclerView.setLayoutManager(layoutManager);

    // Locals that keep restored values apart from the fields; the playlist load below reads
    // restoredShowingTrackInfo.
    boolean restoredShowingTrackInfo = false;
    boolean restoredStartProgress = false;

    if (themeId == -1) {
        themeId = AppColors.getDefaultColor(this);
    }

   
    // Restores what onSaveInstanceState wrote; getString returns null for keys that were never
    // stored.
    if (savedState != null) {
        restoredShowingTrackInfo = savedState
                .getBoolean(StateShowingTrackInfo);
        showingTrackInfo = restoredShowingTrackInfo;

        lastFailedUrl
                = savedState.getString(StateLastBad7Html);

        pendingTrackItem = (AudioItem) savedState
                .getParcelable(StateGettingTrack);
        if (pendingTrackItem != null) {
            // A pending item means the waiting dialog was open, so it counts as showing track info
            // for the playlist load below.
            restoredShowingTrackInfo = true;
        }

        trackInfoTitle = savedState.getString(StateTrackInfoTitle);
        trackInfoAlbum = savedState.getString(StateTrackInfoAlbum);
        trackInfoArtist = savedState.getString(StateTrackInfoArtist);
        trackInfoYear = savedState.getString(StateTrackInfoYear);
        trackInfoShoutcast = savedState.getString(StateTrackInfoShoutcast);
        trackInfoDescription = savedState.getString(StateTrackInfoDescription);
        // Defaults to 0 when the dialog was not open at save time.
        trackInfoScrollY = savedState.getInt(StateTrackInfoScrollY, 0);

        statusText = savedState.getString(StateTrackTitle);
        if (statusText != null) {
            // The restored title is shown right away through setTrackTitleText.
            setTrackTitleText(statusText);
        }

        restoredStartProgress = savedState.getBoolean(StateProgressInAction);
        startProgressWhenReady = restoredStartProgress;

        needRefreshAction = savedState.getBoolean(StateNeedRefreshAction);
        playlistExpandable = savedState.getBoolean(StatePlaylistExpandable);
    }
    
    
    // Autoplay is armed only when there is no saved state, that is, on a fresh launch rather than
    // a recreation.
    pendingAutoPlay = savedState == null;

    // While the manager is not loading or expanding, an expandable list is loaded from the
    // manager's file. Any other list is built here directly from the four parallel resource arrays.
    if (!Audio230338_PlaylistManager.isLoadingOrExpanding(this)) {

        // Recomputed from the track types and files arrays on this path, overriding any restored
        // value.
        playlistExpandable = Playlist.isExpandable(this
                , R.array.Audio230338_track_types
                , R.array.Audio230338_track_files);
        if (playlistExpandable) {
            // Expandable lists keep the refresh action.
            needRefreshAction = true;

            final long oneDayMilliseconds = 1000 * 60 * 60 * 24;

            //If a detail dialog is being shown, the activity was recreated
            if (!showingTrackInfo && !restoredShowingTrackInfo) {
                // A normal start passes a one-day maximum age; when the activity is being
                // recreated around the track info dialog, a maximum age of 0 is passed instead.
                loadPlaylistFile(oneDayMilliseconds);
            }
            else {
                loadPlaylistFile(0);
            }
        }
        else {
            // Non-expandable lists are built synchronously from the files, titles, descriptions
            // and types arrays, with the saved modes applied, and shown at once.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            // Same playlist id as expandPlaylist uses.
            expander.id = "Audio230338/playlist_712534_617121_230338";
            expander = expander.fromResources(this
                    , R.array.Audio230338_track_files
                    , R.array.Audio230338_track_titles
                    , R.array.Audio230338_track_descriptions
                    , R.array.Audio230338_track_types);
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.shuffleMode = loadShuffleMode();
            expander.repeatMode = loadRepeatMode();
            expander.className = getClass().getName();
            // Built before refreshPlaylistView, which needs a playlist for the adapter and for the
            // autoplay check.
            this.playlist = expander.build();
            refreshPlaylistView();        
        }
    }
    else {
        //The manager is already loading or expanding the playlist
         if (savedState == null) {
             // On a fresh launch the flags are worked out from the resource arrays; on recreation
             // the restored values stand.
             playlistExpandable = Playlist.isExpandable(this
                     , R.array.Audio230338_track_types
                     , R.array.Audio230338_track_files);
             needRefreshAction = playlistExpandable;
         }

      // An expansion already running in the manager shows the spinner. The spinner may start later,
      // in onCreateOptionsMenu.
      if (Audio230338_PlaylistManager.isExpanding(this)) {
        startRefreshIndicator();
      }
    }

    // Hardware volume keys adjust music volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // The ad banner goes into contentAdLayout; onDelayedAdLoad repeats the call.
    AdManager.loadBanner(this
            , (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display
            = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
        lastRotation = display.getRotation();
    }

    // Apply the default color theme. This will be overridden once the toolbar swatch 
    // becomes available
    applyColorTheme(-1);
 }

  @Override
  protected void onUserLeaveHint() {
  }

     /**
      * Result of the storage permission request made by setTrackSoundWithPermission; the request
      * code is the pending sound type, so it selects which sound is set.
      */
     @Override
     public void onRequestPermissionsResult(int requestCode,
             String permissions[], int[] grantResults) {
         switch (requestCode) {
             // Example: granting after a ringtone request arrives with code 1
             // (PERMISSION_RINGTONE) and calls setTrackSoundNow for pendingTrackIndex with
             // TYPE_RINGTONE; a denial or empty result sets nothing.
             case PERMISSION_RINGTONE:
                 // If request is cancelled, the result arrays are empty.
                 if (grantResults.length > 0
                         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                     // Try to set the ringtone again, now that permission granted
                     setTrackSoundNow(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                 }
                 break;
             case PERMISSION_NOTIFICATION:
                 if (grantResults.length > 0
                         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                     // Try to set the notification sound again, now that permission granted
                     setTrackSoundNow(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                 }
                 break;
             case PERMISSION_ALARM:
                 if (grantResults.length > 0
                         && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                     // Try to set the alarm sound again, now that permission granted
                     setTrackSoundNow(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                 }
                 break;
             default:
                 // Codes that are not sound types go to the base class; the pending fields are
                 // still cleared below.
                 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                 break;
         }

         //Clear the pending permission request
         pendingPermissionRequest = PERMISSION_NONE;
         pendingTrackIndex = -1;
     }

     /**
      * Asks the playlist manager service to LOAD the playlist JSON file with the given maximum age
      * in milliseconds; the answer comes back as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
      * broadcast.
      */
     private void loadPlaylistFile(long maxFileAgeMilliseconds) {

         Intent downloader = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.action.LOAD",
                 null, this, Audio230338_PlaylistManager.class);
         downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                 "Audio230338_playlist.json");
         downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                 maxFileAgeMilliseconds);
         startService(downloader);
     }

     /**
      * Applies a shuffle mode to the activity's playlist and to the service's, redraws the
      * indicator, persists the mode and optionally shows a toast.
      */
     private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String messageText) {

         if (playlist != null) {
             playlist.shuffleMode = shuffleMode;
             // Only SHUFFLE reorders; switching to SEQUENTIAL just records the mode.
             if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                 playlist.shuffle();
             }
         }

         if (audioService != null) {
             Playlist serviceList = audioService.getPlaylist();
             if (serviceList != null) {
                 //Set shuffle mode, but shuffle only if switching to shuffle mode
                 serviceList.shuffleMode = shuffleMode;
                 // Shuffle the service playlist unless it holds the same tracks as the UI's playlist
                 if (playlist != null
						 ? shuffleMode == Playlist.ShuffleMode.SHUFFLE && !serviceList.hasSameOrder(playlist)
						 : shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                     // After onServiceConnected the service list can be the same object as
                     // playlist, already shuffled above; the hasSameOrder test decides whether it
                     // is shuffled again.
                     serviceList.shuffle();
                 }
             }
         }

         //Show shuffle mode in the UI
         updateShuffleIndicator(shuffleMode);

         //Save the shuffle mode, so that it can be restored if the user closes and opens this activity
         SharedPreferences prefs = getPrefs();
         // Stored in the named preferences file from getPrefs, which loadShuffleMode reads back.
         if (prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) {
                 editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                 editor.commit();
             }
         }

         // Menu selections pass null and stay silent; indicator clicks pass a message.
         if (messageText != null && messageText.length() > 0) {
             showToast(messageText);
         }
     }

     /**
      * Same pattern for repeat: the service through setRepeatMode, the playlist's field directly,
      * then indicator, preferences and optional toast.
      */
     private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {

         if (audioService != null) {
             audioService.setRepeatMode(repeatMode);
         }

         if (playlist != null) {
             playlist.repeatMode = repeatMode;
         }

         //Show repeat mode in the UI
         updateRepeatIndicator(repeatMode);

         //Save the repeat mode, so that it can be restored if the user closes and opens this activity
         SharedPreferences prefs = getPrefs();
         if (prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) {
                 editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                 editor.commit();
             }
         }

         if (messageText != null && messageText.length() > 0) {
             showToast(messageText);
         }
     }

     /**
      * Second step of setting a sound. Without storage permission it records the type and track,
      * asks for permission (through a rationale dialog when the platform says one is due) and
      * returns; the result lands in onRequestPermissionsResult. With permission it sets the sound
      * now and clears the pending fields.
      */
     private void setTrackSoundWithPermission(int type, int trackIndex) {

         //Request permission to set the sound, if needed
         final int permissionRequestCode = type;
         // The type doubles as the request code, so onRequestPermissionsResult can tell the sound
         // types apart.
         pendingPermissionRequest = permissionRequestCode;
         pendingTrackIndex = trackIndex;

         if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)
                 != PackageManager.PERMISSION_GRANTED) {

             // Should we show an explanation?
             if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                     Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                 String permissionRequest
                         = getString(R.string.file_save_permission_request);

                 // OK sends the permission request; Cancel, back or a touch outside clears the
                 // pending request.
                 showConfirmDialog(permissionRequest
                         , new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {

                         switch (which) {

                             case DialogInterface.BUTTON_POSITIVE:
                                 ActivityCompat.requestPermissions(Audio230338.this,
                                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                         pendingPermissionRequest);
                                 break;
                             case DialogInterface.BUTTON_NEGATIVE:
                             default:
                                 //Just clear the pending permission request; action canceled
                                 pendingPermissionRequest = PERMISSION_NONE;
                                 pendingTrackIndex = -1;
                                 break;
                         }
                     }
                 }
                         , new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                         //Just clear the pending permission request; action canceled
                         pendingPermissionRequest = PERMISSION_NONE;
                         pendingTrackIndex = -1;
                     }
                 });

             } else {
                 // No explanation needed, we can request the permission.
                 ActivityCompat.requestPermissions(this,
                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                         permissionRequestCode);
                 // The callback method gets the result of the request.
             }

             // Every path without the permission returns here; nothing is set until the permission
             // result arrives.
             return;
         }

         //Set the ringtone
         switch (type) {
             case PERMISSION_RINGTONE: {
                 setTrackSoundNow(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
             }

             break;
             case PERMISSION_NOTIFICATION: {
                 setTrackSoundNow(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
             }

             break;
             case PERMISSION_ALARM: {
                 setTrackSoundNow(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
             }

             break;
             // Unknown types set nothing.
             default: {
             }

             break;
         }

         //Clear the pending permission request
         pendingPermissionRequest = PERMISSION_NONE;
         pendingTrackIndex = -1;
     }

     /**
      * First step for any sound: records the type and track, then asks the user to open the system
      * screen that grants write-settings access. That screen returns to onActivityResult with
      * REQUEST_WRITE_SETTINGS, which resumes with setTrackSoundWithPermission.
      */
     private void requestWriteSettingsPermission(int type, int trackIndex) {

         //Request permission to write to the settings

         pendingPermissionRequest = type;
         pendingTrackIndex = trackIndex;

         String requestQuestion
                 = getString(R.string.write_settings_permission_request);
         showConfirmDialog(requestQuestion
                 , new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {

                 switch (which) {

                     case DialogInterface.BUTTON_POSITIVE:
                         Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                         // The package: URI scopes the settings screen to this app's own entry.
                         settingsIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                         startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                         break;
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                         //Just clear the pending permission request; action canceled
                         pendingPermissionRequest = PERMISSION_NONE;
                         pendingTrackIndex = -1;
                         break;
                 }
             }
         }
                 , new DialogInterface.OnCancelListener() {
             @Override
             public void onCancel(DialogInterface dialog) {
                 //Just clear the pending permission request; action canceled
                 pendingPermissionRequest = PERMISSION_NONE;
                 pendingTrackIndex = -1;
             }
         });
     }

     /**
      * Null or empty messages are skipped.
      */
     private void showToast(String messageText) {

         if (messageText == null || messageText.length() == 0) {
             return;
         }

         // Created once with empty text; afterwards only its text is changed.
         if (toast == null) {
             toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
             toast.setText(messageText);
             toast.show();
         }
     }

     /**
      * One handler serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
      * or BUTTON_NEGATIVE). Back or outside touches go to cancelListener instead.
      */
     private void showConfirmDialog(String message
             , DialogInterface.OnClickListener handler
             , DialogInterface.OnCancelListener cancelListener) {

         android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
         builder
                 .setMessage(message)
                 .setPositiveButton(android.R.string.ok, handler)
                 .setNegativeButton(android.R.string.cancel, handler)
                 .setOnCancelListener(cancelListener)
                 .create()
                 .show();
     }

     /**
      * Picks the repeat icon and tint for the mode: OFF shows the plain icon in the inactive tint,
      * ONE_TRACK the repeat-one icon in the active tint, ALL_TRACKS the plain icon finally tinted
      * with activeColor. Does nothing when the indicator is missing from the layout.
      */
     private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

         ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
         if (indicator != null) {
             int repeatIcon;
             int tint;
             switch (repeatMode) {
                 case OFF:
                     repeatIcon = R.drawable.ic_repeat_black_24dp;
                     tint = inactiveColor;
                     indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                     break;
                 case ONE_TRACK:
                     repeatIcon = R.drawable.ic_repeat_one_black_24dp;
                     tint = activeColor;
                     indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                     break;
                 case ALL_TRACKS:
                     repeatIcon = R.drawable.ic_repeat_black_24dp;
                     tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                     indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                     indicator.setColorFilter(tint);
                     tint = activeColor;
                     break;
                 // Any other value applies the inactive look and returns before the shared tint
                 // step.
                 default:
                     repeatIcon = R.drawable.ic_repeat_black_24dp;
                     tint = inactiveColor;
                     indicator.setImageDrawable(getResources().getDrawable(repeatIcon));
                     indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                     return;
             }

             // Shared final step for the three named modes; SRC_IN recolours the icon's opaque
             // pixels with the tint.
             indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
         }
     }

     /**
      * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE keeps whatever drawable is
      * there and changes only the tint to active; any other value applies the inactive look and
      * returns.
      */
     private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

         ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
         if (indicator != null) {
             int shuffleIcon;
             int tint;
             switch (shuffleMode) {
                 case SEQUENTIAL:
                     shuffleIcon = R.drawable.ic_shuffle_black_24dp;
                     tint = inactiveColor;
                     indicator.setImageDrawable(getResources().getDrawable(shuffleIcon));
                     break;
                 case SHUFFLE:
                     tint = activeColor;
                     break;
                 default:
                     shuffleIcon = R.drawable.ic_shuffle_black_24dp;
                     tint = inactiveColor;
                     indicator.setImageDrawable(getResources().getDrawable(shuffleIcon));
                     indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                     return;
             }

             indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
         }
     }

     /**
      * Pause is shown only when the service reports playing and it is playing this activity's
      * playlist; in every other case the play button shows. Example: music from another playlist
      * keeps the play button visible here.
      */
     private void updatePlayPauseButtons(boolean isPlaying) {
        //Verify that this is the current playlist

        boolean latestIsTrue = isPlaying && isPlayingCurrentPlaylist();

         if (playButton == null) {
        playButton = (ImageButton) findViewById(R.id.play);
         }
        if (playButton != null) {
            if (latestIsTrue) {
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
            if (latestIsTrue) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only when a service reference exists, a playlist exists, and the playlist matches the
     * service's list; gates the seek bar, buttons, prev/next routing and broadcast handling.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

     /**
      * False for null and for the URL stored in lastFailedUrl; any other string counts as new.
      */
     private boolean isUrlNew(String urlToTest) {
         //Ignore failed urls
         return urlToTest != null && !urlToTest.equals(lastFailedUrl);
     }

     /**
      * Starts playback of a row: moves the playlist index, hands the playlist to the service and
      * sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no item at
      * that position or there is no service reference; the index change still happens.
      */
     private void playTrackAt(int position) {

         if (playlist != null) {
             playlist.setCurrentIndex(position);
         }

         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
         if (item != null && audioService != null) {

             //Set the current playlist, so that shuffle and repeat can be controlled
             audioService.setPlaylist(playlist);
             audioService.startIndex = 0;
             audioService.setAutoPlay(false);

             final Intent playSound = new Intent(audioService.getPlayAction(),
                     null, this, audioService.getClass());
             playSound.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
             startService(playSound);

             // Clearing the cached title view makes bindPlayerUi fetch the now-playing text again.
             trackTitleView = null;

             // If the binding is gone, the same play intent is used to bind again; bindPlayerUi
             // then runs from onServiceConnected.
             if (!serviceBound) {
                 bindRequested = true;
                 bindService(playSound, playerConnection, Context.BIND_AUTO_CREATE);
             }
             else {

                 bindPlayerUi();
             }
         }
    }

     /**
      * Shows the combined track info dialog for item using the fetched info. The fetch state is
      * cleared at once, and the dialog work is posted to handler, so it runs on the main thread
      * whatever thread calls this.
      */
     void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
         trackInfoTask = null;
         pendingTrackItem = null;

         if (handler != null) {
             handler.post(new Runnable() {
                 @Override
                 public void run() {

                     //Ensure the waiting dialog is removed
                     removeDialog(DIALOG_WAITING);

                     String shoutcastText;
                     // Compared by reference with TrackInfo2.empty(); a null info or that empty
                     // instance means the stream returned nothing.
                     if (info != null && info != TrackInfo2.empty()) {

                         // Server statistics are built as stacked lines: online when info.status
                         // is non-zero and offline otherwise, then current and unique listeners,
                         // peak listeners, maximum listeners and bitrate.
                         String newLine = System.getProperty("line.separator");
                         // The stream title's length is read, so getSongTitle must return a
                         // non-null string.
                         String streamTitle = info.getSongTitle();

                         // Example: item title Station A and stream title Song X give Station A, a
                         // blank line, then Song X; an empty stream title leaves just the item
                         // title.
                         trackInfoTitle = streamTitle.length() > 0 ?
                                 item.title + newLine + newLine + streamTitle
                                 : item.title;

                         // Server status and listener statistics
                         shoutcastText = getString(info.status != 0 ?
                                 R.string.metadata_status_online :
                                 R.string.metadata_status_offline)
                                 + newLine + getString(R.string.metadata_current_listeners
                                 , Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                 + newLine + getString(R.string.metadata_peak_listeners
                                 , Integer.valueOf(info.peakListeners))
                                 + newLine + getString(R.string.metadata_max_listeners
                                 , Integer.valueOf(info.maxListeners))
                                 + newLine + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                     }
                     else {
                         //No stream info; use the track title only
                         trackInfoTitle = item.title;

                         //Don't show shoutcast info
                         shoutcastText = "";
                     }

                     trackInfoShoutcast = shoutcastText;
                     // Artist, album and year are set empty so those dialog sections are hidden;
                     // only title, statistics and description can show.
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                     trackInfoDescription = item.description;
                     trackInfoScrollY = 0;

                     //Now show the combined dialog
                     showingTrackInfo = true;
                     // showDialog creates the dialog through onCreateDialog the first time, then
                     // calls onPrepareDialog each time, which fills in these fields.
                     showDialog(DIALOG_TRACK_INFO);

                     isUrlNew(item.uri);
                 }
             });
         }
     }

    /**
     * Creates the two managed dialogs: the track info dialog around an inflated layout, and an
     * indeterminate waiting dialog whose cancel aborts the fetch.
     */
    @Override
  protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DIALOG_TRACK_INFO: {
                int layoutId = R.layout.audio_track_info;
                // Kept in trackInfoView because onPrepareDialog and onSaveInstanceState look up
                // its child views later.
                trackInfoView = LayoutInflater.from(Audio230338.this).inflate(layoutId, null);

                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(Audio230338.this);
                return builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save no
                                // longer records the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_WAITING: {
                ProgressDialog dialog = new ProgressDialog(this) ;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling after the fetch already delivered finds trackInfoTask null
                        // and does nothing.
                        if (trackInfoTask != null) {

                            //Allow the user to stop waiting and cancel getting the track info
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
   }

  /**
   * For the track info dialog, fills it from the stored fields each time it is shown; for the
   * waiting dialog, starts the fetch.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {

          // Returns without changes if the dialog was closed or its view never inflated.
          if (!showingTrackInfo || trackInfoView == null) { return; }

          TextView titleTextView
                  = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {

              // A null or empty title shows the no-title string.
              String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                      trackInfoTitle
                      : getString(R.string.track_has_no_title);

              titleTextView.setText(title);
          }

          View artistHeadingText
                  = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineText
                  = trackInfoView.findViewById(R.id.artist_line);
          TextView trackInfoArtistText
                  = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each section (artist, album, year, statistics, description) shows its heading, divider
          // line and text only when its text is non-empty, and hides all three otherwise; every
          // one of these views may be absent from the layout.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

              if (artistHeadingText != null) {
                  artistHeadingText.setVisibility(View.VISIBLE);
              }
              if (artistLineText != null) {
                  artistLineText.setVisibility(View.VISIBLE);
              }

              if (trackInfoArtistText != null) {
                  trackInfoArtistText.setText(trackInfoArtist);
                  trackInfoArtistText.setVisibility(View.VISIBLE);
              }
          }
          else {
              if (artistHeadingText != null) {
                  artistHeadingText.setVisibility(View.GONE);
              }
              if (artistLineText != null) {
                  artistLineText.setVisibility(View.GONE);
              }
              if (trackInfoArtistText != null) {
                  trackInfoArtistText.setVisibility(View.GONE);
              }
          }

          View albumHeadingText
                  = trackInfoView.findViewById(R.id.album_heading);
          View albumLineText
                  = trackInfoView.findViewById(R.id.album_line);
          TextView trackInfoAlbumText
                  = (TextView) trackInfoView.findViewById(R.id.album_text);
          // Album follows the same show-or-hide rule.
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

              if (albumHeadingText != null) {
                  albumHeadingText.setVisibility(View.VISIBLE);
              }
              if (albumLineText != null) {
                  albumLineText.setVisibility(View.VISIBLE);
              }

              if (trackInfoAlbumText != null) {
                  trackInfoAlbumText.setText(trackInfoAlbum);
                  trackInfoAlbumText.setVisibility(View.VISIBLE);
              }
          }
          else {
              if (albumHeadingText != null) {
                  albumHeadingText.setVisibility(View.GONE);
              }
              if (albumLineText != null) {
                  albumLineText.setVisibility(View.GONE);
              }
              if (trackInfoAlbumText != null) {
                  trackInfoAlbumText.setVisibility(View.GONE);
              }
          }

          View yearHeadingText
                  = trackInfoView.findViewById(R.id.year_heading);
          View yearLineText
                  = trackInfoView.findViewById(R.id.year_line);
          TextView trackInfoYearText
                  = (TextView) trackInfoView.findViewById(R.id.year_text);
          // Year follows the same rule.
          if (trackInfoYear != null && trackInfoYear.length() > 0) {

              if (yearHeadingText != null) {
                  yearHeadingText.setVisibility(View.VISIBLE);
              }
              if (yearLineText != null) {
                  yearLineText.setVisibility(View.VISIBLE);
              }

              if (trackInfoYearText != null) {
                  trackInfoYearText.setText(trackInfoYear);
                  trackInfoYearText.setVisibility(View.VISIBLE);
              }
          }
          else {
              if (yearHeadingText != null) {
                  yearHeadingText.setVisibility(View.GONE);
              }
              if (yearLineText != null) {
                  yearLineText.setVisibility(View.GONE);
              }
              if (trackInfoYearText != null) {
                  trackInfoYearText.setVisibility(View.GONE);
              }
          }

          View shoutcastHeadingText
                  = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineText
                  = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView trackInfoShoutcastText
                  = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          // Server statistics follow the same rule; the text is empty when no stream info was
          // found.
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

              if (shoutcastHeadingText != null) {
                  shoutcastHeadingText.setVisibility(View.VISIBLE);
              }
              if (shoutcastLineText != null) {
                  shoutcastLineText.setVisibility(View.VISIBLE);
              }

              if (trackInfoShoutcastText != null) {
                  trackInfoShoutcastText.setText(trackInfoShoutcast);
                  trackInfoShoutcastText.setVisibility(View.VISIBLE);
              }
          }
          else {
              if (shoutcastHeadingText != null) {
                  shoutcastHeadingText.setVisibility(View.GONE);
              }
              if (shoutcastLineText != null) {
                  shoutcastLineText.setVisibility(View.GONE);
              }
              if (trackInfoShoutcastText != null) {
                  trackInfoShoutcastText.setVisibility(View.GONE);
              }
          }

          View descriptionHeadingText
                  = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineText
                  = trackInfoView.findViewById(R.id.description_line);
          TextView trackInfoDescriptionText
                  = (TextView) trackInfoView.findViewById(R.id.description_text);
          // Description follows the rule too, and only here is the saved scroll offset reapplied.
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

              if (descriptionHeadingText != null) {
                  descriptionHeadingText.setVisibility(View.VISIBLE);
              }
              if (descriptionLineText != null) {
                  descriptionLineText.setVisibility(View.VISIBLE);
              }
              if (trackInfoDescriptionText != null) {
                  trackInfoDescriptionText.setText(trackInfoDescription);
                  trackInfoDescriptionText.setVisibility(View.VISIBLE);

                  //Reposition the scroll view
                  final ScrollView scrollView = (ScrollView) trackInfoView
                          .findViewById(R.id.scrollview);
                  if (scrollView != null) {
                      // The scroll is posted so it runs after the new text has been laid out.
                      scrollView.post(new Runnable() {
                          @Override
                          public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                          }
                      });
                  }
              }
          }
          else {
              if (descriptionHeadingText != null) {
                  descriptionHeadingText.setVisibility(View.GONE);
              }
              if (descriptionLineText != null) {
                  descriptionLineText.setVisibility(View.GONE);
              }
              if (trackInfoDescriptionText != null) {
                  trackInfoDescriptionText.setVisibility(View.GONE);
              }
          }
      }
     else if (id == DIALOG_WAITING) {

          // Preparing the waiting dialog is what starts the fetch. Live items use
          // StreamMetadataTask, unless their URL failed before. Remote files use FileInfoTask, and
          // assets are read through an AssetFileDescriptor. Without a pending item,
          // Audio230338TrackInfoErrorRunnable is posted instead.
          if (pendingTrackItem != null) {
              AudioItem item = pendingTrackItem;

              // Live items fetch stream metadata with StreamMetadataTask, reporting through
              // Audio230338TrackCallback.
              if (item.type.isLive()) {

                  //Use AsyncTask to get track info in the background
                  if (isUrlNew(item.uri)) {
                      pendingTrackItem = item;
                      final StreamMetadataTask iceCastTask
                              = new StreamMetadataTask(new Audio230338TrackCallback(this, item));
                      trackInfoTask = iceCastTask;

                      iceCastTask.execute(item.uri);
                  }
                  else {
                      // A URL that failed before skips the network fetch and shows the dialog
                      // straight away with empty info.
                      showTrackInfoDialog(item, TrackInfo2.empty());
                  }
              } else {
                  pendingTrackItem = item;

                  final Audio230338TrackInfoListener dataCallback
                          = new Audio230338TrackInfoListener(this, item);
                  // Non-asset files are read by FileInfoTask from their URI; assets need a file
                  // descriptor opened here.
                  if (!item.isAsset()) {
                      final FileInfoTask fileInfoTask
                              = new FileInfoTask(dataCallback);
                      trackInfoTask = fileInfoTask;

                      fileInfoTask.execute(item.uri);
                  } else {
                      AssetInfoTask assetInfoTask
                              = new AssetInfoTask(dataCallback);
                      trackInfoTask = assetInfoTask;
                      AssetManager assetManager = getAssets();
                      try {

                          // Example: with playlist folder tones and uri a.mp3 the asset opened is
                          // tones/a.mp3; a null or empty folder uses the uri as it is.
                          String fileName = item.uri;

                          //Asset files may be kept in the playlist's folder
                          String folder = playlist != null ? playlist.folder : null;
                          if (folder != null && !"".equals(folder)) {
                              fileName = folder + "/" + fileName;
                          }

                          AssetFileDescriptor fileDescriptor
                                  = assetManager.openFd(fileName);
                          assetInfoTask.execute(fileDescriptor);
                      } catch (IOException e) {
                          // When the asset cannot be opened, task and item are cleared and
                          // Audio230338ShowTrackInfoRunnable is posted instead of starting the task.
                          e.printStackTrace();

                          //Open dialog, but don't show track info
                          trackInfoTask = null;
                          pendingTrackItem = null;

                          if (handler != null) {
                              handler.post(new Audio230338ShowTrackInfoRunnable(this, item));
                          }
                      }
                  }
              }
        }
        else {
            if (handler != null) {
                handler.post(new Audio230338TrackInfoErrorRunnable(this));
            }
          }
      }
    }

    /**
     * Starts the refresh spinner if the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {

            //Start the refresh indicator
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending request.
     */
    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {

            //Stop the refresh indicator
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to EXPAND the playlist from the four resource arrays and save the result to
     * the playlist JSON file, then starts the spinner; the outcome arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast.
     */
    private void expandPlaylist() {

        // Built on the application context, like the cache intents.
        Intent downloader = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230338_PlaylistManager.class);

        //Create a builder for the playlist
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This builder gets id, source, modes and class name but no tracks; the manager receives
        // the array resource ids below.
        builder.id = "Audio230338/playlist_712534_617121_230338";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        // Store the playlist in the manager, so the service can access it
        Audio230338_PlaylistManager.setCurrentPlaylist(builder.build());

        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Audio230338_track_files);
        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Audio230338_track_titles);
        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Audio230338_track_descriptions);
        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Audio230338_track_types);

        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230338_playlist.json");
        // Asks the manager to write the expanded list to the same file name that loadPlaylistFile
        // reads.
        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(downloader);

        startRefreshIndicator();
    }

    /**
     * Attaches or updates the list adapter, scrolls back to the saved row, and performs the
     * pending autoplay check.
     */
    private void refreshPlaylistView() {

       // Does nothing before onCreate has found the RecyclerView.
       if (recyclerView == null) { return; }

       //Refresh the adapter; it automatically handles the view
       if (recyclerView.getAdapter() == null) {
         // The activity is passed for the first three arguments; it is a Context and implements
         // both adapter listener interfaces.
         recyclerView.setAdapter(new PlaylistAdapter(this, this
                 , this, playlist
                 , R.layout.audio_list_row_audio230338));
       }
    else {
         PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (listAdapter != null) {
         listAdapter.setPlaylist(playlist);
         }
      }

       //Recall the first visible item, and go back to it
       SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
       if (prefs != null) {
           // listIndex comes from savePlaylistState; 0 when never saved.
           int listIndex = prefs.getInt("listIndex", 0);
           if (layoutManager != null) {
               layoutManager.scrollToPosition(listIndex);
           }
       }

       // Plays track 0 only when the service is stopped, or is paused on a different
       // playlist. The flag is cleared once both the playlist and the service exist. Without a
       // service, it is kept for onServiceConnected.
       if (pendingAutoPlay) {
           if (playlist != null && audioService != null) {
               boolean servicePlaylistMatches = playlist.matches(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
                   playTrackAt(0);
               }
               pendingAutoPlay = false;
           }
       }
   }

  /**
   * Builds the options menu, removing share and refresh when they do not apply and starting a
   * spinner requested earlier.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With showShareButton false, the else branch removes the share item.
    if (showShareButton) {
        MenuItem shareMenuItem = menu.findItem(R.id.share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            //Use a share icon, instead of text
            int shareIconRes = R.drawable.ic_share_black_24dp;

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(shareIconRes);
            }
        }
    }
    else {
        menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefreshAction is set; otherwise refreshMenuItem is
    // null and spinner requests are only recorded.
    if (needRefreshAction) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Consumes a spinner request made before the menu existed, for example by onCreate during
        // an expansion.
        if (startProgressWhenReady) {
            startRefreshIndicator();
        }
    }
    else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Ticks the submenu entries from the saved preferences each time the menu opens, so they follow
   * changes made with the indicator buttons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    MenuItem shuffleModeParentItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeParentItem != null) {
        SubMenu shuffleModeMenu = shuffleModeParentItem.getSubMenu();
        if (shuffleModeMenu != null) {
            // Any mode other than SEQUENTIAL ticks the on entry.
            MenuItem shuffleMenuItem = shuffleModeMenu.findItem(
                    loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
            if (shuffleMenuItem != null) {
                shuffleMenuItem.setChecked(true);
            }
        }
    }

    MenuItem repeatModeParentItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeParentItem != null) {
        SubMenu repeatModeMenu = repeatModeParentItem.getSubMenu();
        if (repeatModeMenu != null) {
                    Playlist.RepeatMode repeatMode = loadRepeatMode();

                    // OFF and any unlisted mode tick the off entry.
                    int selectedRepeatId = R.id.repeat_mode_off;
            switch (repeatMode) {
                case ONE_TRACK:
                    selectedRepeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedRepeatId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
            }
            MenuItem repeatMenuItem = repeatModeMenu.findItem(selectedRepeatId);
            if (repeatMenuItem != null) {
                repeatMenuItem.setChecked(true);
            }
        }
    }

    return super.onPrepareOptionsMenu(menu);
  }

     @Override
     protected boolean getHandleCustomWindowColor() {
         return false;
     }

     @Override
     protected boolean isToolbarEnabled() {
         return true;
     }

  /**
   * Handles the options menu; items not handled here go to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection

    boolean handled = false;

    switch (item.getItemId()) {

        // Repeat entries act only when a playlist exists.
        case R.id.repeat_mode_off: {
            if (playlist != null) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        break;
        case R.id.repeat_mode_single:{
            if (playlist != null) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        break;
        case R.id.repeat_mode_all:{
            if (playlist != null) {

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }
        break;
        // Shuffle entries apply the mode but leave handled false, so the base class also receives
        // the item.
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
        }
            handled = false;
        break;
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
        }
            handled = false;

        break;
        // Sends the stop action when a service reference exists.
        case R.id.stop: {
            if (audioService != null) {
                final Intent stop = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stop);
            }
            handled = true;
        }
        break;

       // Always shows the no-current-track toast.
       case R.id.goto_current_track:
           String message = getString(R.string.no_current_track);
           Toast.makeText(this, message, Toast.LENGTH_LONG).show();
           handled = true;
           break;
       // Saves the scroll position, then asks the manager to expand the playlist again.
       case R.id.refresh: {

           savePlaylistState();
           expandPlaylist();

           buildEventName();
           getActivityTitleForAnalytics();

           handled = true;
       }
       break;
        // Shares a text body. With a prepared service: the listening-to line for the now-playing
        // text (skipped when empty or equal to the no-track string), then the current item's URI
        // if it has one. Otherwise, when the playlist has a current index, the formatted current
        // item.
        case R.id.share: {
            // Share audio station information
            String trackTitle = "";

            if (audioService != null && audioService.isPrepared()) {
                // Get the track title from the audio service
                String currentTitle = audioService.getNowPlayingText();

                if (currentTitle != null && currentTitle.length() > 0
                        && !currentTitle.equals(getString(R.string.no_track))) {
                    trackTitle = getString(R.string.listening_to, currentTitle);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackTitle = formatTrackTitle(playlist.getCurrentItem());
            }

            // Empty text falls back to listening-to with the theme's label.
            String body = trackTitle.length() == 0
                    ? getString(R.string.listening_to, AppColors.getLabel(this, themeId))
                    : trackTitle;

            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");

            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

            startActivity(sharingIntent);

            handled = true;
        }
        break;

        default:
            handled = false;

            break;
    }

    // Unhandled items return the base class's answer; handled ones return true.
    if (!handled) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        else {
            return false;
        }
    }

    return true;
  }

    /**
     * Builds listening-to text for an item. Example: title Song, album A, artist B and no year
     * give Song (A, B), then a space and the URI if the item has a URL. An item without a title
     * uses only its URI, and a null item yields listening-to with an empty string.
     */
    private String formatTrackTitle(AudioItem item) {

        String trackTitle = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbumData = album != null && album.length() > 0;
                boolean hasArtistData = artist != null && artist.length() > 0;
                boolean hasYearData = year != null && year.length() > 0;

                //Start with the station
                trackTitle = track;

                //Append album, artist and year, if available
                if (hasAlbumData || hasArtistData || hasYearData) {
                    trackTitle += " (";
                    // Parts join with commas in album, artist, year order, skipping empty ones.
                    if (hasAlbumData) {
                        trackTitle += album;
                        if (hasArtistData) {
                            trackTitle += ", " + artist;
                        }

                        if (hasYearData) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtistData) {
                        trackTitle += artist;

                        if (hasYearData) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYearData) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (item.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

     @Override
     protected boolean isDetailActivity() {
         return false;
     }

     /**
      * Loads the banner into contentAdLayout after the base class's handling.
      */
     @Override
     public void onDelayedAdLoad() {
         super.onDelayedAdLoad();

         //Load the ad if needed
         AdManager.loadBanner(this
                 , (LinearLayout)findViewById(R.id.contentAdLayout));
     }

     /**
      * Last step: validates and starts SetRingtoneService with the item, the playlist folder and
      * the RingtoneManager type. Each failed check shows a long toast and returns: external
      * storage not mounted, no playlist, bad index, live item, or a ringtone on a device without
      * telephony.
      */
     private void setTrackSoundNow(int trackIndex, int alertType) {

         if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
             // The label needs alertType to be one of the three RingtoneManager types, or
             // getSoundTypeLabel throws.
             String message = getString(R.string.unable_to_set_no_external_storage
                     , getSoundTypeLabel(alertType));
             Toast.makeText(Audio230338.this, message, Toast.LENGTH_LONG).show();
             return;
         }

         if (playlist == null) {
             String message = getString(R.string.error_no_playlist);

             Toast.makeText(Audio230338.this, message, Toast.LENGTH_LONG).show();
             return;
         }

         final AudioItem item
                 = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
         if (item == null) {

             String message = getString(R.string.error_could_not_get_selected_item);
             Toast.makeText(Audio230338.this, message, Toast.LENGTH_LONG).show();
             return;
         }

         //Can't set a live stream as a ringtone, notification sound, or alarm tone
         if (item.type.isLive()) {
             String alertTypeText = getSoundTypeLabel(alertType);
             String message = getString(R.string.unable_to_set_live_stream, alertTypeText);
             Toast.makeText(Audio230338.this, message, Toast.LENGTH_LONG).show();
             return;
         }

         if (!hasTelephony() && alertType == RingtoneManager.TYPE_RINGTONE) {
             //Can't set a ringtone on a device without telephony
             String message = getString(R.string.unable_to_set_ringtone_on_wifi);
             Toast.makeText(Audio230338.this, message, Toast.LENGTH_LONG).show();
             return;
         }

         final Intent installer = new Intent(Audio230338.this, SetRingtoneService.class);
         installer.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
         // playlist.folder is passed with the item, the same folder onPrepareDialog prefixes to
         // asset names.
         installer.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
         installer.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", alertType);
         startService(installer);
     }

     /**
      * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels; any other value
      * throws IllegalArgumentException. The default case coming first does not change matching.
      */
     private String getSoundTypeLabel(int alertType) {
         int titleId;
         switch (alertType) {
             default:
                 throw new IllegalArgumentException("Invalid type: " + alertType);
             case RingtoneManager.TYPE_RINGTONE:
                 titleId = R.string.ringtone;
                 break;
             case RingtoneManager.TYPE_NOTIFICATION:
                 titleId = R.string.notification_sound;
                 break;
             case RingtoneManager.TYPE_ALARM:
                 titleId = R.string.alarm_sound;
                 break;
         }
         return getString(titleId);
     }

    /**
     * Stores the playlist as the manager's current playlist and starts the SAVE action for the
     * playlist JSON file; used after loading and when an expandable activity stops.
     */
    private void savePlaylistToService() {

        Intent downloader = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.action.SAVE",
                null, this, Audio230338_PlaylistManager.class);
        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230338_playlist.json");

        //Save the playlist in the manager, so the service can access it
        Audio230338_PlaylistManager.setCurrentPlaylist(playlist);

        startService(downloader);
    }

  /**
   * Row taps play that row; negative positions are ignored.
   */
  @Override
    public final void onItemClick(final int position) {
     if (position < 0) {
         return;
     }
     playTrackAt(position);
     buildEventName();
     getActivityTitleForAnalytics();
  }

    /**
     * Each entry uses the action as its group and the row position as its item id, which
     * onContextItemSelected decodes. The header is the track title, the track info entry appears
     * only when the item exists, and the sound and share entries follow their enable flags.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);

                int itemId = R.string.audio_context_menu_track_info;
                int group = CONTEXT_MENU_TRACK_INFO;

                menu.add(group, position, Menu.NONE, itemId);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            int itemId = R.string.audio_context_menu_ringtone;
            int group = CONTEXT_MENU_SET_RINGTONE;
            // The ringtone entry also needs telephony, per hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(group, position, Menu.NONE, itemId);
            }

            itemId = R.string.audio_context_menu_notification_sound;
            group = CONTEXT_MENU_SET_NOTIFICATION;
            if (notificationEnabled) {
                menu.add(group, position, Menu.NONE, itemId);
            }

            itemId = R.string.audio_context_menu_alarm_sound;
            group = CONTEXT_MENU_SET_ALARM;
            if (alarmEnabled) {
                menu.add(group, position, Menu.NONE, itemId);
            }

            itemId = R.string.audio_context_menu_share;
            group = CONTEXT_MENU_SHARE;
            if (shareEnabled) {
                menu.add(group, position, Menu.NONE, itemId);
            }
        }
    }

    /**
     * Below API 23 (M) there is no separate write-settings grant, so the answer is true; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {

        boolean hasWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettings = Settings.System.canWrite(this);
        }

        return hasWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise a phone type other than
     * PHONE_TYPE_NONE is required.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

  /**
   * Receives the toolbar's primary and accent colours; a primary of -1 leaves the controls bar
   * colour alone, and the accent, possibly -1, goes to applyColorTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int primary, int accent) {
      // Custom tasks that should be performed once the toolbar swatch is available

      if (primary != -1) {

          toolbarColor = primary;

          LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
          if (layout != null) {

              layout.setBackgroundColor(toolbarColor);
          }
      }

      // Apply the color, once ready
      applyColorTheme(accent);
  }

    @Override
    protected String getActivityTypeForAnalytics() { return Audio; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230338_activity_title);
    }

    /**
     * Routes the transport and indicator buttons. Play, pause and stop need a service reference;
     * prev and next go to the service when it plays this playlist, and otherwise only move the
     * playlist's own index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over the playlist on each press and asks for its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent play = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                play.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                startService(play);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            // Without a matching service, previous only moves the list's own index.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Reached only when there is neither a matching service nor a playlist.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles from the saved mode, not from the playlist field.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle through off, one track and all tracks
            switch (loadRepeatMode()) {
                // Example: a saved OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and
                // ALL_TRACKS returns to OFF.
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
     * Computes activeColor and inactiveColor and paints the controls. An accent of -1 takes the
     * text colour of the toolbar theme when that theme attribute resolves, else keeps the current
     * activeColor; any other accent is used directly. The inactive colour starts as activeColor
     * and is derived from it when the toolbar theme exists.
     */
    private void applyColorTheme(int accent) {

        //Apply the color theme
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Get the primary color from the theme
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

                // Update the cached tint color
                activeColor = accent;
            }
        }
        else {
            // Received an accent color; update the cached tint color
            activeColor = accent;
        }

        // Cache the inactive color, derived from the toolbar theme if there is one
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Apply the active color to the player's play and pause buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the active color to the player's title text and current time text
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }


        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the inactive color to the shuffle option button
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {

            // Indicators get the inactive tint here; updateShuffleIndicator and
            // updateRepeatIndicator apply the mode-specific tint when they run.
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the inactive color to the repeat option button
        ImageView repeatIndicator
                = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {

            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the active color to the player's total time text
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Decodes the entries built in onCreateContextMenu: the item id is the row position and the
     * group is the action. An id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle item selection

        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int index = itemId;
        int groupId = item.getGroupId();
        // Track info stores the item and opens the waiting dialog, whose onPrepareDialog starts
        // the fetch.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem item1 = playlist.getItem(index);
                if (item1 != null) {
                    item1.type.isLive();
                    pendingTrackItem = item1;
                    showDialog(DIALOG_WAITING);
                }
            }
            return true;
        }

        switch (groupId) {
            case CONTEXT_MENU_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // Sound entries check write-settings access first; with it the
                    // storage-permission step runs at once, without it the user is asked to grant
                    // it and onActivityResult resumes.
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(PERMISSION_RINGTONE, index);
                        return true;
                    }
                    requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                    return true;
                }
                break;
            }

            case CONTEXT_MENU_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(PERMISSION_NOTIFICATION, index);
                        return true;
                    }
                    requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
                    return true;
                }
                break;
            }

            case CONTEXT_MENU_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setTrackSoundWithPermission(PERMISSION_ALARM, index);
                        return true;
                    }
                    requestWriteSettingsPermission(PERMISSION_ALARM, index);
                    return true;
                }
                break;
            }

            case CONTEXT_MENU_SHARE: {
                // Shares the formatted title of the selected row; a missing playlist or item shows
                // an error toast instead.
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    // Get the selected item, so its title can be shared
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String trackTitle = formatTrackTitle(item1);
                            String body = trackTitle.length() == 0
                                    ? getString(R.string.listening_to, AppColors.getLabel(this, themeId))
                                    : trackTitle;

                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");

                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                        }
                        else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                        return true;
                    }
                }
            }
            break;

            // Download-and-play calls the bound cache service with the URI, or sends the DOWNLOAD
            // action with AUTOPLAY true when it is not bound. Only cacheable, non-live items
            // qualify.
            case CONTEXT_MENU_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {

                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, true);
                        } else {
                            final Intent downloader = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD"
                                    , null, getApplicationContext(), AudioCacheService.class);
                            downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item1.uri);
                            downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                            startService(downloader);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Download-to-keep does the same with autoplay off.
            case CONTEXT_MENU_KEEP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLive()) {

                        if (cacheService != null) {
                            cacheService.download(item1.uri, false, false);
                            return true;
                        }
                        final Intent downloader = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD"
                                , null, getApplicationContext(), AudioCacheService.class);
                        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item1.uri);
                        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                        startService(downloader);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry breaks out and is
            // still reported handled.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancel the specified item, using the cache service
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;

            // Play and pause-resume both start the row through playTrackAt.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PAUSE_RESUME:
                playTrackAt(index);

                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service is on this playlist and the row is its
            // current track.
            case CONTEXT_MENU_PAUSE:
                //Pause the audio
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                    return true;
                }
                break;

            case CONTEXT_MENU_STOP:
                //Stop the audio
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                    return true;
                }
                break;

            // Restart: for the row being played, seeks to 0 and resets the cache item version to
            // 0; for other rows only the version reset happens, and only with a cache service.
            // Rows are redrawn when something changed.
            case CONTEXT_MENU_RESTART:
                //Restart the audio
                boolean audioStopped = false;
                if (audioService != null && playlist != null) {

                    boolean audioIsPlaying = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (audioIsPlaying) {

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemVersion(playlist.getUri(index), 0);
                        }

                        audioStopped = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemVersion(playlist.getUri(index), 0);

                        audioStopped = true;
                    }

                    if (audioStopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete uses the bound cache service or falls back to the DELETE action intent.
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                            return true;
                        }

                        final Intent downloader = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE"
                                , null, getApplicationContext(), AudioCacheService.class);
                        downloader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item1.uri);
                        startService(downloader);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Any case that breaks out, including disabled sound entries, still reports the selection
        // as consumed.
        return true;
    }

     /**
      * Named preferences file for the shuffle and repeat settings; the list position uses
      * getPreferences instead.
      */
     private SharedPreferences getPrefs() {
         return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
     }

     /**
      * Reads the saved shuffle mode. With prefs present the result is the stored name or, when
      * none is stored, SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf
      * throw IllegalArgumentException. The playlist and service fallbacks apply only when prefs is
      * null.
      */
     private Playlist.ShuffleMode loadShuffleMode() {

         Playlist.ShuffleMode shuffleMode = null;
         SharedPreferences prefs = getPrefs();
         if (prefs != null) {
             final String modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
             String modeNameShuffle = prefs.getString(PREF_PLAYLIST_MODE, modeName);
             shuffleMode = Playlist.ShuffleMode.valueOf(modeNameShuffle);
         }

         //Return the saved mode, if found
         if (shuffleMode != null) {
             return shuffleMode;
         }

         //Default to the same mode as the playlist, if available
         if (playlist != null) {
             return playlist.shuffleMode;
         }

         //Default to the same mode as the audio service, if available
         if (audioService != null) {
             return audioService.getShuffleMode();
         }

         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

         return shuffleMode;
     }

     /**
      * Same resolution for repeat, with OFF as the value when nothing is stored.
      */
     private Playlist.RepeatMode loadRepeatMode() {

         Playlist.RepeatMode repeatMode = null;
         SharedPreferences prefs = getPrefs();
         if (prefs != null) {
             final String modeName = Playlist.RepeatMode.OFF.name();
             final String modeNameRepeat = prefs.getString(PREF_REPEAT_MODE, modeName);
             repeatMode = Playlist.RepeatMode.valueOf(modeNameRepeat);
         }

         //Return the saved mode, if found
         if (repeatMode != null) {
             return repeatMode;
         }

         //Default to the same mode as the playlist, if available
         if (playlist != null) {
             return playlist.repeatMode;
         }

         //Default to the same mode as the audio service, if available
         if (audioService != null) {
             return audioService.getRepeatMode();
         }

         repeatMode = Playlist.RepeatMode.OFF;

         return repeatMode;
     }

    /**
     * Handles player broadcasts on the main thread; every action is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String stringExtra;
            String action = intent.getAction();

            // Ignore broadcasts while another playlist is playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                stringExtra
                        = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                // STATE carries a PlaybackState name; valueOf throws NullPointerException if the
                // extra is missing and IllegalArgumentException for an unknown name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stringExtra);
                switch (playbackState) {
                    // Preparing shows the pause button straight away and the time at 0:00, steady,
                    // before any position is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        // bindPlayerUi sets the duration and title and starts progressUpdater.
                        bindPlayerUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused: {
                        // Paused starts the blinking time text; Preparing, Playing and Stopped
                        // stop it and leave the time visible.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    case Stopped: {
                        // The seek bar may have been dropped by onStop, so it is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        //Clear the status text, unless it already says there is no track
                        String statusNoTrack = getString(R.string.no_track);
                        // Example: a status equal to the no-track text stays; any other text is
                        // cleared to empty.
                        if (statusText != null && !statusText.equals(statusNoTrack)) {
                            setTrackTitleText("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the new position in SEEK_POSITION, 0 when absent.
                if (seekBar != null) {
                    final int position
                            = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                stringExtra
                        = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; while the service is stopped, any current
                // status other than that string makes the new text empty, matching the Stopped
                // handler.
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                    String statusNoTrack = getString(R.string.no_track);
                    if (statusText != null && !statusText.equals(statusNoTrack)) {
                        stringExtra = "";
                    }
                }
                setTrackTitleText(stringExtra);

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                stringExtra
                        = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                // Errors show their message in the title line; a missing message changes nothing.
                if (stringExtra != null) {
                    setTrackTitleText(stringExtra);
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is absent, so the text is still saved and restored.
     */
    private void setTrackTitleText(String statusString) {

        //Save the current state, so that it can be restored as needed
        statusText = statusString;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusString);
        }
    }

    private void setCurrentTimeText(String timeString) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles cache entries with the playlist and player. owner must be assigned before
     * execute, since doInBackground reads its playlist and services on the worker thread. The
     * result is true when any flag or status changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio230338 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {

            boolean isTrue = false;

            Playlist ownerPlaylist = owner.playlist;
            if (ownerPlaylist != null && owner.cacheService != null) {

                // Both cache preferences are read once per run.
                boolean keepBackground = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {

                    boolean currentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is the comparison
                    // item for isActiveItem.
                    AudioItem currentItem
                            = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = owner.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) { continue; }

                        String url = item.uri;
                        boolean isActiveItem = item.matches(currentItem);

                        if (owner.cacheService.contains(url)) {
                            CacheItem cacheItem = owner.cacheService.getItem(url);

                            // A flagged item keeps its flag only when background keeping is
                            // enabled and its cached file exists; otherwise the flag is cleared.
                            if (cacheItem.flagged) {

                                //Keep the flag only while keeping in the background and the file still exists
                                boolean keepFile = false;

                                if (keepBackground) {

                                    boolean fileFound = false;
                                    if (owner.cacheService != null && url != null && url.length() > 0) {
                                        String filePath = owner.cacheService.getFilePath(url);
                                        fileFound = new File(filePath).exists();
                                    }

                                    keepFile = fileFound;
                                }

                                if (!keepFile) {

                                    owner.cacheService.setFlag(url, false);
                                    isTrue = true;
                                }
                            }

                            CacheItem.CacheState executionState = cacheItem.state;

                            //Download queued items
                            if (autoDownload && executionState == CacheItem.CacheState.QUEUED) {
                                // With auto-download on, queued items that are cacheable and not
                                // live start downloading, without autoplay.
                                if (item.isCacheable() && !item.type.isLive()) {
                                    owner.cacheService.download(item.uri, false, false);
                                }
                            }
                            else if (executionState == CacheItem.CacheState.PLAYING
                                    || executionState == CacheItem.CacheState.STREAMING) {

                                // A row marked playing or streaming that is no longer the
                                // service's active item is marked STOPPED.
                                if (!currentPlaylist || !isActiveItem) {

                                    //Stop, since the service is no longer playing the item
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    isTrue = true;
                                }
                            }
                        }

                        // The active item gets STREAMING or PLAYING while playing, depending on
                        // isStreaming, or PAUSED while paused.
                        if (currentPlaylist && isActiveItem) {

                            if (owner.audioService.isPlaying()) {

                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    isTrue = true;
                                }
                                else {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    isTrue = true;
                                }
                            }
                            else if (owner.audioService.isPaused()) {

                                //Flag as paused, since the service has paused the item
                                owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                isTrue = true;
                            }
                        }
                    }
                }
                else {

                    //No audio service; only check the keep flags

                    int listSize = owner.playlist.size();
                    // Without a service only the keep flags are checked, with the same rule as
                    // above.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) { continue; }

                        String url = item.uri;

                        if (owner.cacheService.contains(url)) {
                            CacheItem cacheItem = owner.cacheService.getItem(url);

                            if (cacheItem.flagged) {

                                boolean keepFile = false;

                                if (keepBackground) {

                                    boolean fileFound = false;
                                    if (owner.cacheService != null && url != null && url.length() > 0) {
                                        String filePath = owner.cacheService.getFilePath(url);
                                        fileFound = new File(filePath).exists();
                                    }

                                    keepFile = fileFound;
                                }

                                if (!keepFile) {

                                    owner.cacheService.setFlag(url, false);
                                    isTrue = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return isTrue;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean isTrue) {

            // Rows are redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && isTrue && owner.recyclerView != null) {

                RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();
                if (listAdapter != null) {

                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

     public class SetRingtoneReceiver extends BroadcastReceiver {

         @Override
         public void onReceive(Context context, Intent intent) {

             String action = intent.getAction();
             if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
                 "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
             }
         }
     }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager results on the main thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean serviceNeedsPlaylist = true;

            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Don't interrupt the service if it is playing a different playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    // Example: with no service, or a service on a list that does not match the
                    // current one, serviceNeedsPlaylist becomes false and the service keeps its
                    // list; with no service this also keeps setPlaylist below from running on
                    // null.
                    serviceNeedsPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager's current playlist holds the loaded list.
                Playlist loadedPlaylist = Audio230338_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist runs before refreshPlaylistView, so the rows show the merged
                    // current index and playback state.
                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    //Show shuffle and repeat mode in the UI
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is then handed back to the manager to save.
                    savePlaylistToService();

                    if (serviceNeedsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Rebinds the player UI, and resumes blinking when the service is paused on
                    // this list.
                    bindPlayerUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                //Expand the playlist
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Don't interrupt the service if it is playing a different playlist
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    serviceNeedsPlaylist = false;
                }

                // Expanded lists get the same handling as loaded ones, except that no save is
                // started here and the spinner is stopped afterwards.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio230338_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    //Show shuffle and repeat mode in the UI
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceNeedsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when the manager returned no playlist.
                stopRefreshIndicator();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230338.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorValue
                        = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (errorValue != null) {
                    // STATUS holds a PlaylistStatus name; an unknown name makes valueOf throw.
                    // Only ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorValue);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:

                            // Stop the refresh indicator
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Hands a freshly loaded playlist to the service without losing the service's place. The
         * method returns without assigning anything when there is no service or no list, or when
         * the service's list is not the activity's and does not match the loaded one
         * either. Otherwise it moves the service's current track into the loaded list, copies the
         * service's playback state onto the loaded list so the UI reports it correctly, and sets
         * the loaded list on the service with startIndex 0.
         */
        private void mergePlaylist(Playlist loadedPlaylist) {

            // No service or no list: nothing is merged or assigned.
            if (audioService == null || loadedPlaylist == null) {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                // Initialize the item comparison classes
                Playlist.prepare();

                // When the service's list equals the activity's list, its index is not searched
                // again; only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {

                    // Don't merge if the service is playing a completely different playlist
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Example: the service list's index is 4, but item 4 differs from
                    // getCurrentItem; the current item is then looked up in the loaded list, first
                    // as an item and then by URI, and if found at 6, index 6 becomes current.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // Find the service's current track again if the index no longer points to it
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex)
                                    , audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                // Fall back to an item with the same url
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            //Not playing a track at the moment
                            currentTrackIndex = -1;
                        }
                    }

                    //Ensure the index is valid
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        // An index of -1 or out of range leaves the loaded list's own index
                        // unchanged.
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                //Preserve the current playback state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // And assign the playlist
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Analytics activity type returned by getActivityTypeForAnalytics.
     */
    private static final String Audio = "Audio";
    /**
     * Saved-state bundle keys shared by onSaveInstanceState and onCreate; StateTrackTitle is
     * stored under StatusText.
     */
    private static final String StateGettingTrack = "GettingTrackInfo";
    private static final String StateLastBad7Html = "LastBad7Html";
    private static final String StateShowingTrackInfo = "ShowingTrackInfo";
    private static final String StateTrackInfoTitle = "TrackInfoTitle";
    private static final String StateTrackInfoAlbum = "TrackInfoAlbum";
    private static final String StateTrackInfoArtist = "TrackInfoArtist";
    private static final String StateTrackInfoYear = "TrackInfoYear";
    private static final String StateTrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String StateTrackInfoDescription = "TrackInfoDescription";
    private static final String StateTrackInfoScrollY = "TrackInfoScrollY";
    private static final String StateTrackTitle = "StatusText";

    private static final String StateProgressInAction = "StartProgressWhenActionReady";
    private static final String StateNeedRefreshAction = "NeedRefreshAction";
    private static final String StatePlaylistExpandable = "PlaylistIsExpandable";

    /**
     * Context menu group ids; onContextItemSelected switches on the group, while the item id
     * carries the row position.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_PLAY = 11;
    private static final int CONTEXT_MENU_KEEP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PAUSE_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Keys in the getPrefs file for the saved shuffle and repeat mode names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";


    /**
     * Managed dialog ids passed to showDialog: 3 is the waiting dialog and 2 the track info
     * dialog.
     */
    private static final int DIALOG_WAITING = 3;

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Sound types used both as pending values and as runtime permission request codes (1 ringtone,
     * 2 notification, 3 alarm), with -1 meaning none pending; REQUEST_WRITE_SETTINGS is the
     * request code for the system settings screen.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int PERMISSION_NONE = -1;

    private static final int PERMISSION_ALARM = 3;
    private static final int PERMISSION_NOTIFICATION = 2;

}
