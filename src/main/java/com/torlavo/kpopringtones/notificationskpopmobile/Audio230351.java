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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the player control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls with a row position.
 */
public class Audio230351 extends AndromoActivity
                            implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * -1 means no theme chosen yet; onCreate replaces it with AppColors.getDefaultColor, and the
    * share actions pass it to AppColors.getLabel for their fallback text.
    */
   int themeId = -1;
   private int toolbarColor;
   /**
    * Last text sent to the track title view; it is saved in the instance state, restored in
    * onCreate, and compared with the no_track string before the title is cleared.
    */
   private String statusText;

   private static boolean firstLaunch = true;
   /**
    * Static, so every instance of this activity uses the same checker for isParentReachable.
    */
   private static ParentChecker parentResolver = new ParentChecker();

   /**
    * The list shown in the RecyclerView; it can be replaced by the player's own matching copy on
    * connect, or by a playlist delivered through the playlist manager broadcasts.
    */
   private Playlist playlist;
   /**
    * Set from the binder in onServiceConnected and set to null only in onDestroy, so it can still
    * hold a service after onStop has unbound.
    */
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * Tracks whether audioServiceConnection is bound, so onStop unbinds only a live binding.
    */
   private boolean serviceBound;

   /**
    * The three receivers are created and registered in onStart and unregistered and nulled in
    * onStop; a null field is what lets onStart register a fresh one.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;

   /**
    * Set when cacheServiceConnection connects; a null value makes isCachedFile report false and
    * sends download and delete actions through startService intents instead.
    */
   private AudioCacheService cacheService;
   private boolean cacheServiceBound;
   /**
    * Cancelled with interruption and dropped in onStop.
    */
   private CacheUpdateTask cacheUpdateTask;

   /**
    * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
    * and onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Text of the track info dialog; showTrackInfo fills these, onPrepareDialog shows a section
    * only for a non-empty value, and all six survive recreation through the instance state.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
   int trackInfoScrollY;
   TrackInfoTask trackInfoTask;
   /**
    * Track whose info is being fetched; non-null from the context-menu choice until showTrackInfo
    * or the progress dialog's cancel clears it, and saved under "GettingTrackInfo" so a recreated
    * activity knows a fetch was running.
    */
   AudioItem pendingItem;
   boolean showingTrackInfo;
   /**
    * A live stream whose uri equals this value skips the metadata request and shows empty info;
    * volatile because it is compared from code that may run off the main thread.
    */
   volatile String lastBadHtml;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * True when the resource arrays describe a playlist that the playlist manager must expand; it
    * decides whether onStop saves and onRestart reloads.
    */
   private boolean playlistExpandable;
   /**
    * The refresh action item, or null before the options menu exists or when the playlist has no
    * refresh action.
    */
   private MenuItem refreshMenuItem;
   /**
    * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
    */
   private boolean needRefreshAction;

   private LoadTask loadTask;
   /**
    * True only when onCreate ran without saved state; whichever of refreshPlaylistAdapter or
    * onServiceConnected first sees both a playlist and a service clears it, possibly starting
    * track 0.
    */
   private boolean pendingInitialLoad;
   /**
    * Set when the activity is handing over a non-configuration instance and reset in onPause.
    */
   private boolean retainingInstance;

   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is reused, so a new message replaces the text of the current toast rather than
    * queueing another.
    */
   private Toast toast = null;
   /**
    * Starting tint until applyToolbarTheme takes one from the toolbar theme or from
    * onToolbarSwatchReady.
    */
   private int defaultTint = (int)0xdfffffff;
   /**
    * Tint for the shuffle and repeat indicators in their off state; applyToolbarTheme derives it
    * from the theme's inactive color.
    */
   private int activeTint = defaultTint;

   /**
    * Keeps onStart from calling bindService again while an earlier bind has not connected yet;
    * onStop resets it together with serviceBound.
    */
   private boolean serviceBindRequested = false;

   // These enable the "Save to" context menu items
   private boolean ringtoneAllowed = true;
   private boolean notificationAllowed = true;
   private boolean alarmAllowed = true;

   // enable this to add a Share item to the track context menu
   private boolean shareAllowed = false;

   // enable this to show the Share item in the action bar
   private boolean shareInActionBar = false;

   /**
    * Toggled by titleBlinker on each tick to alternate the current-time label between shown and
    * hidden.
    */
   private boolean pendingLoadFlag = false;

   /**
    * Control views are found lazily; onStop drops seekBar and trackTitleView so they are looked up
    * again after the activity restarts.
    */
   private SeekBar seekBar;
   private TextView currentTimeView, totalTimeView, trackTitleView;
   private ImageButton playButton, pauseButton;
   /**
    * Set when a refresh animation is asked for before the refresh menu item exists;
    * onCreateOptionsMenu replays the animation and startRefreshAnimation clears it.
    */
   private boolean startProgressWhenReady;
   /**
    * Created during construction, so it posts to the thread that built the activity; showTrackInfo
    * and onPrepareDialog post dialog work through it.
    */
   final private Handler handler = new Handler();

   // fields for requesting permissions at runtime
   private int pendingRequestCode = -1, pendingTrackIndex = -1;

   /**
    * Display rotation captured at the end of onCreate.
    */
   private int lastRotation = -1;

   // Tapping on a track in the RecyclerView starts playing that track
   @Override
   public void onItemClick(int position)
   {
      // Negative positions are ignored, so nothing is played for a row without a valid adapter
      // position.
      if (position < 0)
         return;

      playTrackAt(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, int position)
   {
      // The item id of every entry is the row position, and the group id (1 ringtone, 2
      // notification, 3 alarm, 4 share, 6 track info) tells onContextItemSelected which action was
      // chosen.
      if (playlist != null && playlist.isValidIndex(position))
      {
         // The first int of menu.add() is the group, which tells the selected action apart.
         AudioItem audioItem = playlist.getItem(position);
         if (audioItem != null)
         {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 is checked before the switch in onContextItemSelected and leads to the
            // progress dialog that fetches track info.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);  // Get Track info
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title); // Save to
         }

         // The ringtone entry is left out on devices whose TelephonyManager reports
         // PHONE_TYPE_NONE.
         if (ringtoneAllowed && hasPhoneService())
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);  // Ringtone

         if (notificationAllowed)
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound); // Notification

         if (alarmAllowed)
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);  // Alarm

         // shareAllowed starts false, so this entry appears only if that field is switched on.
         if (shareAllowed)
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);        // Share
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The base class inflates the layout from setContentView, so the views looked up below exist
      // only after this call.
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio230351_activity_title);

      // Setup media controls
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      // The controls layout is inflated into the stub; NO_ID lets the inflated root keep the id
      // from its own layout, and the stub is hidden if inflation yields nothing.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(ViewStub.NO_ID);
         View group = stub.inflate();
         if (group == null)
            stub.setVisibility(View.GONE);
      }

      // Connect buttons

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
      if (imageButton != null)
         imageButton.setOnClickListener(this);

      imageButton = (ImageButton)findViewById(R.id.next);
      if (imageButton != null)
         imageButton.setOnClickListener(this);

      imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
         imageButton.setOnClickListener(this);

      imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (imageButton != null)
         imageButton.setOnClickListener(this);

      // Set up the RecyclerView
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The rows do not change the RecyclerView's own size, so adapter changes do not trigger a
      // full relayout of the list.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // -1 is the unset marker for themeId.
      if (themeId == -1)
         themeId = AppColors.getDefaultColor(this);

      // True when a track info fetch was running at save time; it and showingTrackInfo make the
      // reload below pass a max age of 0 instead of the usual one.
      boolean gettingTrackInfo = false;

      // Restore the track info state
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

         // The key "LastBad7Html" must match the one written in onSaveInstanceState.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            gettingTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         // Puts the saved title text back before any service broadcast arrives.
         if (statusText != null)
            setTrackTitle(statusText);

         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         // A recreated activity takes these flags from the bundle; the branch below computes them
         // only on a fresh start.
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Only a first launch may start playback by itself; recreation after a configuration change
      // does not.
      pendingInitialLoad = savedInstanceState == null;
      if (!Audio230351_PlaylistManager.isLoadingOrExpanding(this))
      {
         // No playlist in the Playlist Manager, we must be starting up from scratch
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio230351_track_types, R.array.Audio230351_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // 86400000 ms is 24 hours, the max age passed for a normal load; the result comes back
            // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
         }
         else
         {
            // A fixed playlist is built right here from the resource arrays, with the same folder,
            // source and modes that expandPlaylist uses, so no manager round trip is needed.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Audio230351/playlist_712534_617121_230351";

            Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio230351_track_files, R.array.Audio230351_track_titles,
                                                 R.array.Audio230351_track_descriptions, R.array.Audio230351_track_types);
            resources.source = Playlist.PlaylistSource.AUTOMATIC;
            resources.shuffleMode = getShuffleMode();
            resources.repeatMode = getRepeatMode();
            resources.className = this.getClass().getName();
            playlist = resources.build();

            // Installs the adapter for the new playlist and may start the first track if the
            // player is already connected.
            refreshPlaylistAdapter();
         }
      }
      else
      {
         // The playlist manager already holds a playlist, so set the
         // needRefreshAction flag if it's an expandable playlist
         if (savedInstanceState == null)
            playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio230351_track_types, R.array.Audio230351_track_files);

         // If the playlist is still being expanded, show the refresh animation
         if (Audio230351_PlaylistManager.isExpanding(this))
            startRefreshAnimation();
      }

      // Hardware volume keys adjust the music stream while this screen is shown.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adView = (LinearLayout)findViewById(R.id.contentAdLayout);
      // AdManager fills the contentAdLayout container with a banner.
      AdManager.loadBanner(this, adView);

      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         lastRotation = display.getRotation();

      // -1 tells applyToolbarTheme to read the tint from the toolbar theme attribute;
      // onToolbarSwatchReady may later call it again with a palette tint.
      applyToolbarTheme(-1);
   }

   @Override
   protected void setContentView()
   {
      // Called by the base class to inflate this screen's layout.
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared static ParentChecker with the "material" key.
      return parentResolver.isReachable(this, "material");
   }

   @Override
   protected void onToolbarSwatchReady(int defaultSwatch, int defaultTint)
   {
      // -1 means no swatch was found, so the controls keep their background; the tint is still
      // forwarded, where -1 again falls back to the theme.
      if (defaultSwatch != -1)
      {
         this.toolbarColor = defaultSwatch;
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(this.toolbarColor);
      }
      applyToolbarTheme(defaultTint);
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      // The toolbar is enabled, this is not a detail screen, and the base class does not handle
      // the window color itself.
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      // The same localized title set on the toolbar in onCreate.
      return getString(R.string.Audio230351_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Class names of possible parent activities come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   private static String getEventName()
   {
      // Evaluates to "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Can be called from a task listener, so it clears the fetch state at once and posts the dialog
    * work to the handler; the posted code closes progress dialog 3, fills the trackInfo fields and
    * shows dialog 2, which onPrepareDialog renders.
    */
   void showTrackInfo(AudioItem item, TrackInfo2 info)
   {
      pendingItem = null;
      trackInfoTask = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               removeDialog(3);
               String shoutcastInfo = "";
               // info is compared by identity with TrackInfo2.empty(), so only a real result adds
               // the song title and the stream statistics.
               if (info != null && info != TrackInfo2.empty())
               {
                  String nl = System.getProperty("line.separator");
                  // If the title is "Song" and getSongTitle() is "X", the title line becomes "Song",
                  // a blank line, then "X". An empty song title leaves just the title.
                  trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                  // Builds five lines separated by the system line separator: online or offline
                  // (status 0 means offline), current and unique listeners, peak listeners, max
                  // listeners and bitrate.
                  shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                  getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                  getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                  getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                  getString(R.string.metadata_bitrate, info.bitrate);
               }
               else
                  trackInfoTitle = item.title;

               // Artist, album and year are blanked, so onPrepareDialog hides those sections for
               // info fetched this way.
               trackInfoShoutcast = shoutcastInfo;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";

               trackInfoDescription = item.description;
               // A newly shown dialog starts at the top of its scroll view.
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(2);

               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * SEQUENTIAL and any other unlisted mode use the shuffle icon in activeTint; SHUFFLE keeps the
    * current icon and switches it to defaultTint, so the button looks lit while shuffling.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               imageButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
               break;

            default:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Applies a shuffle mode to the local playlist, to the player's playlist, to the indicator and
    * to the stored preference, then shows the toast text if there is one.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
   {
      if (playlist != null)
      {
         // The local playlist is shuffled first, so the check below compares the player's order
         // with the already reordered local list.
         playlist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist nowPlaying = audioService != null ? audioService.getPlaylist() : null;
      if (nowPlaying != null)
      {
         nowPlaying.shuffleMode = mode;

         // The player's list is shuffled only when hasSameOrder reports that it differs from ours.
         // With no local playlist it is always shuffled.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !nowPlaying.hasSameOrder(playlist) : true))
            nowPlaying.shuffle();
      }

      updateShuffleIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // getShuffleMode reads this key back; commit writes synchronously, so the new mode is
            // stored before this method returns.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * OFF and unlisted modes use the plain repeat icon in activeTint; ONE_TRACK uses the repeat-one
    * icon and ALL_TRACKS the plain icon, both in defaultTint.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         switch (mode)
         {
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * Pushes the mode to the player, to the local playlist and to the indicator, then stores it
    * under REPEAT_MODE for getRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
   {
      if (audioService != null)
         audioService.setRepeatMode(mode);

      if (playlist != null)
         playlist.repeatMode = mode;

      updateRepeatIndicator(mode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }

   /**
    * Builds the share text for a track: the title, then album, artist and year in parentheses,
    * then the url when the item has one, all wrapped by the listening_to format string.
    */
   private String formatNowPlaying(AudioItem audioItem)
   {
      String nowPlaying = "";
      if (audioItem != null)
      {
         nowPlaying = audioItem.title;
         if (nowPlaying == null || nowPlaying.length() == 0)
         {
            // Without a title, fall back to the url
            nowPlaying = audioItem.uri != null && audioItem.uri.length() > 0 ? audioItem.uri : "";
         }
         else
         {
            String album = audioItem.album, artist = audioItem.artist, year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0,
                    hasArtist = artist != null && artist.length() > 0,
                    hasYear = year != null && year.length() > 0;
            // Example: title "Song", album "Best", artist "Band" and no year gives "Song (Best,
            // Band)"; with only an artist it gives "Song (Band)".
            if (hasAlbum || hasArtist || hasYear)
            {
               nowPlaying += " (";
               if (hasAlbum)
               {
                  nowPlaying += album;
                  if (hasArtist)
                     nowPlaying += ", " + artist;
                  if (hasYear)
                     nowPlaying += ", " + year;
               }
               else if (hasArtist)
               {
                  nowPlaying += artist;
                  if (hasYear)
                     nowPlaying += ", " + year;
               }
               else if (hasYear)
                  nowPlaying += year;
               nowPlaying += ")";
            }
            if (audioItem.hasUrl())
            {
               if (nowPlaying.length() > 0)
                  nowPlaying += " ";
               nowPlaying += audioItem.uri;
            }
         }
      }
      // A null item leaves an empty string here, which the format string still wraps.
      nowPlaying = getString(R.string.listening_to, nowPlaying);

      return nowPlaying;
   }

   /**
    * Both the OK and Cancel buttons call okListener, which tells them apart by its which argument;
    * cancelListener handles the dialog being dismissed with back or an outside touch.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
   {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

      builder.setMessage(message);
      builder.setPositiveButton(android.R.string.ok, okListener);
      builder.setNegativeButton(android.R.string.cancel, okListener);
      builder.setOnCancelListener(cancelListener);

      builder.create().show();
   }

   /**
    * Works out defaultTint and activeTint, then tints the play, pause, previous and next buttons
    * and the time and title labels with defaultTint and the shuffle and repeat indicators with
    * activeTint.
    */
   private void applyToolbarTheme(int defaultTint)
   {
      // If an explicit default tint hasn't been specified, get
      // it from the toolbar theme attribute.
      if (defaultTint == -1)
      {
         int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0)
         {
            // The tint is the text color of a context themed with the toolbar theme; without that
            // theme attribute the earlier defaultTint stays.
            defaultTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            this.defaultTint = defaultTint;
         }
      }
      else
         this.defaultTint = defaultTint;
      // activeTint starts equal to defaultTint and is replaced by the theme's inactive color when
      // the toolbar theme resolves.
      activeTint = this.defaultTint;

      // Next, derive the tint for the mode indicators
      int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
         activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.defaultTint);

      ImageView v = (ImageView)findViewById(R.id.play);
      if (v != null)
         v.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);

      v = (ImageView)findViewById(R.id.pause);
      if (v != null)
         v.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);

      TextView text = (TextView)findViewById(R.id.track_title);
      if (text != null)
         text.setTextColor(this.defaultTint);

      text = (TextView)findViewById(R.id.time_current);
      if (text != null)
         text.setTextColor(this.defaultTint);

      v = (ImageView)findViewById(R.id.prev);
      if (v != null)
         v.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);

      v = (ImageView)findViewById(R.id.next);
      if (v != null)
         v.setColorFilter(this.defaultTint, PorterDuff.Mode.SRC_IN);

      v = (ImageView)findViewById(R.id.indicator_shuffle);
      // The indicators start in activeTint; updateShuffleIndicator and updateRepeatIndicator later
      // switch them to defaultTint for their active modes.
      if (v != null)
         v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

      v = (ImageView)findViewById(R.id.indicator_repeat);
      if (v != null)
         v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

      text = (TextView)findViewById(R.id.time_total);
      if (text != null)
         text.setTextColor(this.defaultTint);
   }

   private void showToast(String message)
   {
      // Null or empty messages are ignored.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * Before Android M no runtime grant is needed to write system settings, so this is true there.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }

   private boolean hasPhoneService()
   {
      // Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing
      // TelephonyManager is treated as having one.
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
         return true;
      return false;
   }

   private boolean isNewHtml(String url)
   {
      // True for any non-null url that differs from lastBadHtml, including when lastBadHtml is
      // null.
      return url != null && !url.equals(lastBadHtml);
   }

   private boolean isCachedFile(String uri)
   {
      // Checks the file at the path the cache service gives for the uri; false when the cache
      // service is not connected or the uri is null or empty.
      return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
   }

   /**
    * Stores the pending action and track, then asks for confirmation; OK opens the write-settings
    * screen for this app with request code 50, which onActivityResult handles, and any other
    * choice or a cancel clears the pending fields.
    */
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                  startActivityForResult(intent, 50);
                  break;
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         },

         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         }
      );
   }

   /**
    * Request codes 1, 2 and 3 stand for ringtone, notification and alarm; the same code is used as
    * the storage permission request code, so onRequestPermissionsResult can map the answer back to
    * the ringtone type.
    */
   private void saveRingtoneWithPermission(int requestCode, int trackIndex)
   {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                                 PackageManager.PERMISSION_GRANTED)
      {
         // When Android says a rationale should be shown, the request waits for the user's OK and
         // then uses the stored pendingRequestCode.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio230351.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingRequestCode);
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                     }
                  }
               },

               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               }
            );
         }
         else
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
      }
      else
      {
         // With storage permission already granted the track is set at once and the pending fields
         // are cleared, since no callback will come.
         switch (requestCode)
         {
            case 1:
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   // Sends the selected track to the SetRingtone service
   private void setRingtone(int trackIndex, int ringtoneType)
   {
      // Checks run in order: external storage mounted, a playlist present, a valid index, not a
      // live stream, and a phone for the ringtone type; each failure shows a toast and sends
      // nothing.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         if (playlist != null)
         {
            AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (audioItem != null)
            {
               if (audioItem.type.isLive())
               {
                  // getRingtoneTypeLabel throws for an unknown type, but only the three
                  // RingtoneManager types reach this method.
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                 Toast.LENGTH_LONG).show();
                  return;
               }

               if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The service receives the item, the playlist folder and the ringtone type; its
               // result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            }
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
         else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // Codes 1 to 3 are the ones used by saveRingtoneWithPermission; an empty grantResults array,
      // as from an interrupted request, counts as a denial.
      switch (requestCode)
      {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending fields are cleared for every result, including codes passed on to the base
      // class.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // 50 is the request code used by requestWriteSettingsPermission for the system
      // write-settings screen.
      if (requestCode == 50)
      {
         // We have no idea what the user did in the settings screen, so check the new state
         if (canWriteSettings())
         {
            // Resumes the stored action, which may still have to ask for storage permission before
            // the track is set.
            if (pendingRequestCode != -1 && pendingTrackIndex != -1)
               saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      // The base class still sees every result, including code 50.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int id = view.getId();
         if (id == R.id.play)
         {
            // Play hands the whole local playlist to the service and starts it at the playlist's
            // current index, or at 0 without a playlist; a tap before the service connects does
            // nothing.
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                               playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause)
         {
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
         else if (id == R.id.stop)
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         else if (id == R.id.prev)
         {
            // When the player holds this playlist the service moves to the other track; otherwise
            // only the local current index moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist())
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.next)
         {
            if (isPlayingThisPlaylist())
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
         else if (id == R.id.indicator_shuffle)
         {
            // Any mode other than SEQUENTIAL is treated as shuffled, so the tap switches it back
            // to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         else if (id == R.id.indicator_repeat)
         {
            // The tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
            // own toast.
            switch (getRepeatMode())
            {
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

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // The player type is read again on every start so a preference change takes effect.
      playerType = PodcastPreferences.getPlayerType(this);
      // The bind is skipped while one is pending or live; serviceBindRequested is reset only in
      // onStop.
      if (!serviceBound && !serviceBindRequested)
      {
         serviceBindRequested = true;
         // The START action and player type 0 travel in the bind intent; audioServiceConnection
         // receives the service once it connects.
         Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on each start that finds no live binding;
      // cacheServiceConnection asks it to save its state under this screen's cache file name.
      if (!cacheServiceBound)
         bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

      // Set up a broadcast handler so we'll be notified when the state of the player changes
      if (audioServiceReceiver == null)
      {
         // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR are
         // all delivered to AudioServiceReceiver.
         IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, filter);
      }

      // Set up a broadcast handler so we'll be notified when the user sets a ringtone
      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            registerReceiver(setRingtoneReceiver, filter);
      }

      // Set up a handler so we'll get notified when the playlist manager loads or expands the playlist
      if (playlistManagerReceiver == null)
      {
         // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED and ERROR from
         // the playlist manager all go to PlaylistManagerReceiver.
         IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            registerReceiver(playlistManagerReceiver, filter);
      }

      // This runs before a new binding connects; onServiceConnected calls it again once the
      // service is available.
      bindPlayerControls();
   }

   @Override
   protected void onStop()
   {
      // onStop undoes onStart in reverse: save, cancel background work, unbind, unregister, then
      // drop cached views.
      super.onStop();

      // Save the playlist to a cache file if it's expandable
      if (playlistExpandable && !Audio230351_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // Shut down the update task for the cache
      if (cacheUpdateTask != null)
      {
         cacheUpdateTask.cancel(true);
         cacheUpdateTask = null;
      }

      // Unbind from the player
      if (serviceBound)
      {
         unbindService(audioServiceConnection);
         serviceBound = false;
         // Cleared with serviceBound so the next onStart binds again.
         serviceBindRequested = false;
      }
      if (cacheServiceBound)
      {
         unbindService(cacheServiceConnection);
         cacheServiceBound = false;
      }

      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // A null trackTitleView also makes bindPlayerControls refresh the title from the player's
      // now-playing text.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are refreshed on restart: an EXPANDED status starts a new
      // expansion, a SAVED status loads the saved file with the 24-hour max age, and other
      // statuses leave the list as it is.
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio230351_PlaylistManager.loadStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED)
            loadPlaylist(86400000L);
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   @Override
   protected void onPause()
   {
      super.onPause();
      // The list position and playback state are written on every pause, so they survive even if
      // the activity is destroyed afterwards.
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Stops the paused-time blinking and cancels any running track info task, so no callback
      // touches this activity after it is gone.
      titleBlinker.stop();

      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingItem = null;
      audioService = null;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being kept across a configuration change; onPause resets it.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The item is written only while a fetch is running; onCreate treats its presence as an
      // unfinished fetch.
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll position is taken from the live dialog only while it is showing; otherwise the
      // last stored trackInfoScrollY is not written.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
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
      // The keys used here must match those read in onCreate.
      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      // Loads the banner again into the same container that onCreate used.
      AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Asks the playlist manager service to load the saved playlist file if it is no older than
    * maxAgeMillisecs; PlaylistManagerReceiver handles the answer.
    */
   private void loadPlaylist(long maxAgeMillisecs)
   {
      Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.action.LOAD",
                                 null, this, Audio230351_PlaylistManager.class);
      intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230351_playlist.json");
      intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
      startService(intent);
   }

   private void savePlaylist()
   {
      Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.action.SAVE",
                                 null, this, Audio230351_PlaylistManager.class);
      intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230351_playlist.json");
      // The playlist object goes through the manager's static current-playlist slot; the intent
      // itself carries only the file name.
      Audio230351_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   // Asks the playlist manager to expand the playlist from the track resources
   private void expandPlaylist()
   {
      // The seed playlist, with folder, source, modes and class name, goes through the static
      // slot, while the resource ids travel as extras; SAVE_AFTER_EXPANDING has the manager write
      // the file, and PLAYLIST_EXPANDED or ERROR ends the animation started below.
      Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.action.EXPAND",
                                 null, getApplicationContext(), Audio230351_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Audio230351/playlist_712534_617121_230351";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      Audio230351_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230351_track_files);
      intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230351_track_titles);
      intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230351_track_descriptions);
      intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230351_track_types);
      intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230351_playlist.json");
      intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      startRefreshAnimation();
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
    * row stored as listIndex by savePlaybackState; it does nothing before the RecyclerView exists.
    */
   private void refreshPlaylistAdapter()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230351));
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Scroll back to the last saved position
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int index = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(index);
      }

      if (pendingInitialLoad && playlist != null && audioService != null)
      {
         // matches compares with whatever the player currently holds.
         boolean samePlaylist = playlist.matches(audioService.getPlaylist());
         // && binds tighter than ||: playback starts when the player is stopped, or when it is
         // paused on a different playlist; a paused player holding this same list is left alone.
         if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
            playTrackAt(0);
         // Cleared after the first check, so later refreshes never start playback by themselves.
         pendingInitialLoad = false;
      }
   }

   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder hands over the service through serviceRef.
         ServiceBinder binder = (ServiceBinder)service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;
         bindPlayerControls();
         // A player that is already paused shows the blinking current time as soon as the screen
         // connects.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
         {
            if (titleBlinker != null)
               titleBlinker.start();
         }

         if (playlist != null && audioService != null)
         {
            Playlist playerList = audioService.getPlaylist();
            // An empty or missing player playlist is replaced by ours without autoplay, so
            // connecting alone plays nothing.
            if (playerList == null || playerList.size() == 0)
            {
               // Need to initialize the player with our playlist if it's new or empty
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.matches(playerList))
            {
               // The player holds its own copy of this playlist; use that one
               playlist = playerList;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);

               // The adapter switches to the player's copy too, so the rows show the player's
               // current track.
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null)
                  adapter.setPlaylist(playerList);
            }

            // On a fresh launch the first track starts as soon as the service connects, if the
            // player is stopped, or paused on a different playlist, as in refreshPlaylistAdapter.
            if (pendingInitialLoad)
            {
               if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist())
                  playTrackAt(0);
               pendingInitialLoad = false;
            }
         }

         // Indicators are refreshed from the stored modes once the service is known.
         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         // Only the flag is cleared; audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder)service;
         cacheService = (AudioCacheService)binder.serviceRef.get();
         cacheServiceBound = true;

         // Each connection asks the cache service to save its state under this screen's cache file
         // name.
         cacheService.requestSave("Audio230351_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheServiceBound = false;
         // The cached load task is dropped together with the cache binding.
         loadTask = null;
      }
   };

   private void setTrackTitle(String text)
   {
      // Remember the last thing we were told to display in the track title
      // so it can be restored after a configuration change.
      statusText = text;

      // The view is looked up lazily; without it the text is only remembered in statusText.
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   private String getRingtoneTypeLabel(int ringtoneType)
   {
      int id;
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;

         default:
            // Only the three RingtoneManager types used on this screen have labels.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(id);
   }

   private void setCurrentTime(String time)
   {
      // Both time views are found once and reused.
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(time);
   }

   private void setTotalTime(String time)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(time);
   }

   // Blinks the current time while playback is paused
   private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(pendingLoadFlag ? View.VISIBLE : View.INVISIBLE);
            pendingLoadFlag = !pendingLoadFlag;
         }
      }
   });

   // Updates the seekbar and the current time once a second while playing
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               // -1 from the player means no position is known, shown as "0:00".
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Sets the local current index first, takes the item from the adapter, and does nothing if the
    * adapter has no item at that index or the service is not connected.
    */
   private void playTrackAt(int index)
   {
      // Remember where we are in the playlist
      if (playlist != null)
         playlist.setCurrentIndex(index);

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
      if (audioItem != null)
      {
         // Always push the playlist to the service to ensure the appropriate index is played
         if (audioService != null)
         {
            // The whole playlist is handed over each time and the index goes in TRACK_INDEX, so
            // the player always plays from this screen's list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets bindPlayerControls refresh the title from the
            // player.
            trackTitleView = null;

            // If the service hasn't been bound yet, bind to it so we can update the UI
            if (!serviceBound)
            {
               serviceBindRequested = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               bindPlayerControls();
            }
         }
      }
   }

   // Utility function used to get the correct preferences
   private SharedPreferences getPrefs()
   {
      // Shuffle and repeat modes are kept in this named file, apart from the activity-private
      // preferences that hold the list position.
      return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
   }

   // The shuffle and repeat modes are stored in SharedPreferences; the playlist or player
   // are used as a fallback if there isn't an entry yet.
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // Because the read defaults to SEQUENTIAL, the fallback below runs only when getPrefs
         // returns null; valueOf throws IllegalArgumentException for a stored name that is not a
         // ShuffleMode.
         String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(name);
      }
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.shuffleMode;
         else if (audioService != null)
            mode = audioService.getShuffleMode();
         else
            mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
      return mode;
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         // Defaults to OFF, so as with shuffle the fallback runs only without preferences; an
         // unknown stored name makes valueOf throw.
         String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(name);
      }
      if (mode == null)
      {
         if (playlist != null)
            mode = playlist.repeatMode;
         else if (audioService != null)
            mode = audioService.getRepeatMode();
         else
            mode = Playlist.RepeatMode.OFF;
      }
      return mode;
   }

   private void savePlaybackState()
   {
      // Save list position, player state and current track
      if (layoutManager != null)
      {
         // -1 comes back when no row is fully visible, and it is stored as 0 so the later scroll
         // goes to the top.
         int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstItem == -1)
            firstItem = 0;
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", firstItem);

               if (playlist != null)
               {
                  // Playback state and current index are written only when a playlist exists;
                  // listIndex is written either way.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   private boolean isPlayingThisPlaylist()
   {
      // This is true only when the player holds a playlist that matches ours.
      return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());

   }

   private void startRefreshAnimation()
   {
      // Without the menu item the request is remembered in startProgressWhenReady and replayed by
      // onCreateOptionsMenu.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         startProgressWhenReady = false;
      }
      else
         startProgressWhenReady = true;
   }

   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      // The deferred request is dropped too, so a later menu creation does not start the
      // animation.
      startProgressWhenReady = false;
   }

   // If the player is active, set up the controls accordingly
   private void bindPlayerControls()
   {
      // The seek bar is looked up on every call; it is enabled only while the player holds this
      // playlist.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingThisPlaylist())
         {
            seekBar.setEnabled(true);
            // Duration and position are read only from a prepared player; otherwise the bar just
            // resets to 0.
            if (audioService.isPrepared())
            {
               seekBar.setMax(audioService.getDuration());
               // A null title view marks that the title must be refreshed from the player.
               if (trackTitleView == null)
                  setTrackTitle(audioService.getNowPlayingText());
               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTime("0:00");
               }
               int duration = audioService.getDuration();
               // A duration of -1 is shown as "0:00".
               setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
               seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only user drags seek the player, and only when it holds this playlist;
                  // programmatic progress updates from the updater are ignored.
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                     setCurrentTime(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
            seekBar.setEnabled(false);
      }
   }

   // This sets the state of the play/pause buttons
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // Only show the pause button while this playlist is the one being played
      isPlaying = isPlaying && isPlayingThisPlaylist();

      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
      {
         if (isPlaying)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (isPlaying)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /*
    * Updates the player controls from the state broadcasts of the player service.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Broadcasts are ignored unless the player holds this playlist, so another list's events
         // never touch these controls.
         if (!isPlayingThisPlaylist())
            return;

         if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
            intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            // valueOf throws when the STATE extra is missing or not a PlaybackState name.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               // Preparing shows the pause button, stops the blinking and resets the time to
               // "0:00" before the new track starts.
               case Preparing:
                  if (audioService != null)
                     setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);

                  if (titleBlinker != null && currentTimeView != null)
                  {
                     titleBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  break;

               case Stopped:
                  // No track playing, so reset the seekbar
                  if (seekBar == null)
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  if (titleBlinker != null && currentTimeView != null)
                  {
                     titleBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  // The title is cleared unless it already reads the no_track text.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;

               // Playing rebinds the controls, which sets the bar's max and restarts the progress
               // updater.
               case Playing:
                  bindPlayerControls();
                  updatePlayPauseButtons(true);

                  if (titleBlinker != null && currentTimeView != null)
                  {
                     titleBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (titleBlinker != null)
                     titleBlinker.start();
                  break;

               default:
                  break;
            }

            // Every state change redraws the list so the rows can reflect the new player state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The new position is shown on the bar and in the time label; 0 is used when the
               // extra is missing.
               int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);
               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track string; a non-empty text while the player is
            // stopped clears the title unless it already shows no_track.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            {
               // Nothing is playing, so clear the title
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  nowPlayingText = "";
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
            // A player error message replaces the track title.
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Background pass that brings cache entries in line with the playlist and player; activity must
    * be assigned before execute because doInBackground reads it without a null check.
    */
   final class CacheUpdateTask extends AsyncTask
   {
      Audio230351 activity;

      @Override
      protected void onCancelled()
      {
      }

      @Override
      protected Object doInBackground(Object[] params)
      {
         boolean needUpdate = false;
         // Both the playlist and the cache service are needed; without them the task reports that
         // no redraw is needed.
         if (activity.playlist != null && activity.cacheService != null)
         {
            // cellularTest holds isCacheEnabled and clearQueued holds isAutoDownloadEnabled.
            boolean cellularTest = CachePreferences.isCacheEnabled();
            boolean clearQueued = CachePreferences.isAutoDownloadEnabled();
            if (activity.audioService != null)
            {
               boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               // When the player holds another list, the empty item matches no entry, so no item
               // counts as current.
               AudioItem nowPlaying = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int itemCount = activity.playlist.size();
               for (int i = 0; i < itemCount && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     boolean isCurrentItem = audioItem.matches(nowPlaying);
                     if (activity.cacheService.contains(uri))
                     {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // A flagged entry keeps its flag only while caching is enabled and its
                        // file exists on disk.
                        if (cacheItem.flagged && !(cellularTest && activity.isCachedFile(uri)))
                        {
                           activity.cacheService.setFlag(uri, false);
                           needUpdate = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With automatic download on, queued cacheable non-live items are sent to
                        // download without autoplay.
                        if (clearQueued && state == CacheItem.CacheState.QUEUED)
                        {
                           if (audioItem.isCacheable() && !audioItem.type.isLive())
                              activity.cacheService.download(audioItem.uri, false, false);
                        }
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                 && (!playingThisPlaylist || !isCurrentItem))
                        {
                           // Only the current item of the playing playlist keeps its playing status
                           activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           needUpdate = true;
                        }
                     }

                     // The current item of the playing list gets STREAMING, PLAYING or PAUSED; a
                     // player that is neither playing nor paused leaves its status unchanged
                     // through continue.
                     if (playingThisPlaylist && isCurrentItem)
                     {
                        CacheItem.CacheState status;
                        if (activity.audioService.isPlaying())
                        {
                           status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        }
                        else
                        {
                           if (!activity.audioService.isPaused())
                              continue;
                           status = CacheItem.CacheState.PAUSED;
                        }
                        activity.cacheService.setStatus(uri, status);
                        needUpdate = true;
                     }
                  }
               }
            }
            else
            {
               // Without a player only the kept flags have to be checked
               int itemCount = activity.playlist.size();
               // Without a connected player only the flags are checked, under the same rule as
               // above.
               for (int i = 0; i < itemCount && !isCancelled(); i++)
               {
                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null)
                  {
                     String uri = audioItem.uri;
                     if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).flagged
                         && !(cellularTest && activity.isCachedFile(uri)))
                     {
                        activity.cacheService.setFlag(uri, false);
                        needUpdate = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }

         // true means at least one entry changed and the list needs a redraw.
         return Boolean.valueOf(needUpdate);
      }

      @Override
      protected void onPostExecute(Object result)
      {
         Boolean needUpdate = (Boolean)result;
         // A cancelled task or one with no changes leaves the list alone.
         if (isCancelled() || !needUpdate)
            return;

         if (activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Applies playlists that the playlist manager has loaded or expanded, and starts an expansion
    * when nothing could be loaded.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      // Carries the current track and player state over to a newly loaded playlist
      private void restorePlaylistState(Playlist newPlaylist)
      {
         if (audioService != null && newPlaylist != null)
         {
            Playlist playerList = audioService.getPlaylist();
            if (playerList != null)
            {
               Playlist.prepare();
               // When the player's list equals the current local one, the index is kept and only
               // the playback state is copied; otherwise the new list must match the player's or
               // nothing changes.
               if (!playerList.isEqualTo(playlist))
               {
                  if (!playerList.matches(newPlaylist))
                     return;

                  int index = playerList.getCurrentIndex();
                  // If the player's index does not point at its current item, the item is looked
                  // up in the new list, first as an item and then by uri; if it is not found the
                  // index stays -1 and the current index is not set.
                  if (index == -1 || !AudioItem.areSame(playerList.getItem(index), audioService.getCurrentItem()))
                  {
                     AudioItem currentItem = audioService.getCurrentItem();
                     if (currentItem != null)
                     {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                           index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                     else
                        index = -1;
                  }
                  if (newPlaylist.isValidIndex(index))
                     newPlaylist.setCurrentIndex(index);
               }
               newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist always goes to the service here, including when the player had no
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
         }
      }

      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // This is computed before playlist is replaced, so matches compares the player's list
            // with the previous local playlist. Moving it below the assignment would compare
            // against the new list instead.
            boolean playerLoadNeeded = audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

            // The modes are read before the swap, so the stored preferences override those in the
            // loaded file.
            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio230351_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;

               restorePlaylistState(playlist);

               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded playlist is saved back at once through the manager.
               savePlaylist();

               // Computed before the swap: the player gets the new list if it had none or held the
               // previous local list.
               if (playerLoadNeeded)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               bindPlayerControls();

               // A paused player on this list shows the blinking time right after a reload.
               if (audioService != null && isPlayingThisPlaylist() &&
                   audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
               {
                  if (titleBlinker != null)
                     titleBlinker.start();
               }
            }
         }
         else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Nothing could be loaded, so expand the playlist instead
            expandPlaylist();
         }
         else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same order as PLAYLIST_LOADED, but without saving, because the expand request
            // already asked the manager to save after expanding.
            boolean playerLoadNeeded = audioService != null &&
                                       (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode savedRepeatMode = getRepeatMode();
            Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio230351_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = savedRepeatMode;
               playlist.shuffleMode = savedShuffleMode;

               restorePlaylistState(playlist);

               refreshPlaylistAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (playerLoadNeeded)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            // The refresh animation stops even when no playlist came back.
            stopRefreshAnimation();
         }
         else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230351.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
            if (statusMessage != null)
            {
               // valueOf throws for a status name outside PlaylistStatus; only ERROR_EXPANDING
               // changes the screen, by stopping the refresh animation.
               PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
               switch (status)
               {
                  case ERROR_LOADING:
                     break;

                  case ERROR_SAVING:
                     break;

                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Managed dialogs: id 2 shows track info and id 3 is the progress dialog; each is created
      // once and updated in onPrepareDialog before every show.
      switch (id)
      {
         case 2:
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  // Closing the dialog either way clears the flag, so it is not saved as showing.
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            }).create();

         case 3:
         {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog also cancels the fetch and forgets the item;
                  // without a task the dialog simply closes.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            return dialog;
         }

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == 2)
      {
         // Each section (artist, album, year, stream info, description) is shown only when its
         // text is non-empty; the title falls back to track_has_no_title.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
               titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (artistText != null)
                  artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (albumText != null)
                  albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (yearText != null)
                  yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (shoutcastText != null)
                  shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  // Restore the scroll position of the description
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so it runs after the description text has been laid
                     // out; the early return ends preparation once the description is shown.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            }
            else
            {
               if (descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (descriptionText != null)
                  descriptionText.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         // Starts the fetch for the chosen item: live streams use StreamMetadataTask, packaged
         // assets AssetInfoTask and other uris FileInfoTask, each reporting through showTrackInfo.
         final AudioItem audioItem = pendingItem;
         if (audioItem != null)
         {
            if (audioItem.type.isLive())
            {
               // A live stream whose uri equals lastBadHtml gets empty info straight away instead
               // of a new request.
               if (isNewHtml(audioItem.uri))
               {
                  pendingItem = audioItem;
                  TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                  {
                     @Override
                     public void onTrackInfo(TrackInfo2 info)
                     {
                        showTrackInfo(audioItem, info);
                     }
                  };
                  StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                  trackInfoTask = streamTask;
                  streamTask.execute(new String[]{audioItem.uri});
                  return;
               }
               showTrackInfo(audioItem, TrackInfo2.empty());
               return;
            }

            pendingItem = audioItem;
            TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener()
            {
               @Override
               public void onTrackInfo(TrackInfo2 info)
               {
                  showTrackInfo(audioItem, info);
               }
            };
            if (audioItem.isAsset())
            {
               AssetInfoTask assetTask = new AssetInfoTask(fileListener);
               trackInfoTask = assetTask;
               try
               {
                  String fileName = audioItem.uri;
                  String folder = playlist != null ? playlist.folder : "Audio230351/playlist_712534_617121_230351";
                  // Example: folder "F" and uri "a.mp3" open "F/a.mp3"; with a null or empty
                  // folder the uri "a.mp3" is opened as is.
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  return;
               }
               catch (IOException e)
               {
                  // If the asset cannot be opened the dialog still shows, with empty info.
                  e.printStackTrace();
                  trackInfoTask = null;
                  pendingItem = null;
                  if (handler != null)
                  {
                     handler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                     });
                  }
                  return;
               }
            }

            FileInfoTask fileTask = new FileInfoTask(fileListener);
            trackInfoTask = fileTask;
            fileTask.execute(new String[]{audioItem.uri});
            return;
         }

         // With no pending item the progress dialog is closed through a post rather than during
         // its own preparation.
         if (handler != null)
         {
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(3);
               }
            });
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // shareInActionBar starts false, so the share item is removed unless that field is switched
      // on.
      if (shareInActionBar)
      {
         // Show the Share item in the action bar
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null)
            {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
        menu.removeItem(R.id.share);

      // The refresh item is only needed for expandable playlists
      if (needRefreshAction)
      {
         // The refresh item exists only for expandable playlists, and an animation requested
         // before the menu existed is started now.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
            startRefreshAnimation();
      }
      else
      {
          refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
      }

      // The base class's three-argument onCreateOptionsMenu receives the inflater as well.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            // Checks the submenu entry that matches the stored shuffle mode; any mode other than
            // SEQUENTIAL checks "on".
            int mode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(mode);
            if (menuItem != null)
               menuItem.setChecked(true);
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null)
      {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null)
         {
            // ONE_TRACK checks the single entry, ALL_TRACKS the all entry, and anything else the
            // off entry.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int mode;
            switch (repeatMode)
            {
               case ONE_TRACK:
                  mode = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  mode = R.id.repeat_mode_all;
                  break;

               default:   // OFF
                  mode = R.id.repeat_mode_off;
                  break;
            }
            menuItem = subMenu.findItem(mode);
            if (menuItem != null)
               menuItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = true;
      int menuId = item.getItemId();

      switch (menuId)
      {
         // Shuffle entries apply the mode without a toast and still pass the item on to the base
         // class.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         // Repeat entries act only with a playlist; otherwise the base class handles the item.
         case R.id.repeat_mode_single:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_all:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
               handled = false;
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
               handled = false;
            break;

         case R.id.stop:
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;

         // The list position is saved before the expansion replaces the playlist.
         case R.id.refresh:
            // Expand the playlist again
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

         case R.id.share:
         {
            String nowPlaying = "";
            if (audioService != null && audioService.isPrepared())
            {
               // Get the now playing title
               String nowPlayingText = audioService.getNowPlayingText();
               // With a prepared player the text comes from its now-playing title, skipping the
               // no_track text, followed by the current item's url; otherwise formatNowPlaying
               // describes the local current item.
               if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                  nowPlaying = getString(R.string.listening_to, nowPlayingText);

               // If the current item has a valid url, append it as well
               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasUrl())
               {
                  if (nowPlaying.length() > 0)
                     nowPlaying += " ";
                  nowPlaying += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
               nowPlaying = formatNowPlaying(playlist.getCurrentItem());

            // An empty result falls back to the listening_to text with the app label for themeId.
            if (nowPlaying.length() == 0)
               nowPlaying = getString(R.string.listening_to, AppColors.getLabel(this, themeId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            break;
         }

         default:
            handled = false;
            break;
      }

      // Items handled here return true; the rest go to the base class.
      return handled ? true : super.onOptionsItemSelected(item);
   }

   // Handles the ringtone, notification, alarm, share and track info context menu items
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the row position set in onCreateContextMenu, and the group id picks the
      // action; -1 goes straight to the base class.
      int index = item.getItemId();
      if (index != -1)
      {
         int menuGroupId = item.getGroupId();
         // Remembers the item and opens progress dialog 3, whose preparation starts the info
         // fetch.
         if (menuGroupId == 6) // Get info
         {
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null)
               {
                  audioItem.type.isLive();

                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            return true;
         }

         switch (menuGroupId)
         {
            // Groups 1 to 3 save the track as a sound: without write-settings access the user is
            // sent to the system screen first, and with it the storage permission step follows.
            case 1: // Ringtone
               if (ringtoneAllowed)
               {
                  if (canWriteSettings())
                     saveRingtoneWithPermission(1, index);
                  else
                  {
                     requestWriteSettingsPermission(1, index);
                  }
                  return true;
               }
               // When the action is disabled the switch breaks and the method still returns true.
               break;

            case 2: // Notification
               if (notificationAllowed)
               {
                  if (canWriteSettings())
                     saveRingtoneWithPermission(2, index);
                  else
                  {
                     requestWriteSettingsPermission(2, index);
                  }
                  return true;
               }
               break;

            case 3: // Alarm
               if (alarmAllowed)
               {
                  if (canWriteSettings())
                     saveRingtoneWithPermission(3, index);
                  else
                  {
                     requestWriteSettingsPermission(3, index);
                  }
                  return true;
               }
               break;

            case 4: // Share
            {
               // Builds a plain-text share intent from formatNowPlaying, falling back to the app
               // label for an empty title.
               Intent intent = null;
               if (shareAllowed)
               {
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(index);
                     if (audioItem != null)
                     {
                        String title = formatNowPlaying(audioItem);
                        if (title.length() == 0)
                           title = getString(R.string.listening_to, AppColors.getLabel(this, themeId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                     }
                     else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
                  else
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                  if (intent != null)
                  {
                     startActivity(intent);
                     return true;
                  }
               }
               break;
            }

            default:
            {
               boolean logClick = false;
               // Groups 11 to 19 cover cache and player actions: download and play, download,
               // cancel, play, pause, stop, rewind and delete.
               switch (menuGroupId)
               {
                  case 11: // Download and play
                     if (playlist != null)
                     {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                           // A connected cache service is called directly; otherwise the DOWNLOAD
                           // action with the uri and autoplay flag is sent through startService.
                           if (cacheService != null)
                              cacheService.download(audioItem.uri, false, true);
                           else
                           {
                              Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                                         null, getApplicationContext(), AudioCacheService.class);
                              intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                              intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                              startService(intent);
                           }
                           logClick = true;
                        }
                     }
                     break;

                  case 12: // Download
                     if (playlist != null)
                     {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                           if (cacheService != null)
                           {
                              cacheService.download(audioItem.uri, false, false);
                              return true;
                           }
                           Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                                      null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                           startService(intent);
                           return true;
                        }
                     }
                     break;

                  // Cancelling a download needs a connected cache service.
                  case 13:
                     if (playlist != null && cacheService != null)
                     {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                           cacheService.cancelDownload(audioItem.uri);
                           return true;
                        }
                     }
                     break;

                  // Groups 14 and 15 both play the chosen row.
                  case 14:
                  case 15: // Play
                     playTrackAt(index);
                     logClick = true;
                     break;

                  case 16: // Pause
                     // Pause and stop act only on the current row of the list the player holds.
                     if (audioService != null && playlist != null
                         && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                     {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                     }
                     break;

                  case 17: // Stop
                     if (audioService != null && playlist != null
                         && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                     {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                     }
                     break;

                  // The player seeks to 0 only for the current row of its own list; in both cases
                  // the cache entry's version is reset to 0 and the list is redrawn.
                  case 18: // Rewind to the start
                     if (audioService != null && playlist != null)
                     {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                           audioService.startIndex = 0;
                           audioService.setAutoPlay(false);
                           audioService.seekTo(0);
                           if (cacheService != null)
                              cacheService.setItemVersion(playlist.getUri(index), 0);
                           changed = true;
                        }
                        else if (cacheService != null)
                        {
                           cacheService.setItemVersion(playlist.getUri(index), 0);
                           changed = true;
                        }

                        if (changed)
                        {
                           RecyclerView.Adapter adapter = recyclerView.getAdapter();
                           if (adapter != null)
                           {
                              adapter.notifyDataSetChanged();
                              return true;
                           }
                        }
                     }
                     break;

                  case 19: // Delete from cache
                     if (playlist != null)
                     {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                           // A connected cache service deletes directly; otherwise the DELETE
                           // action with the uri goes through startService.
                           if (cacheService != null)
                           {
                              cacheService.deleteCachedFile(audioItem.uri);
                              return true;
                           }
                           Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                                      null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                           startService(intent);
                           return true;
                        }
                     }
                     break;

                  default:
                     // Unknown groups are passed to the base class.
                     return super.onContextItemSelected(item);
               }

               if (logClick)
               {
                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }
}
