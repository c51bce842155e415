/*
 * Runs an audio playlist screen: it shows the tracks in a RecyclerView, drives playback through a
 * bound AudioService, and lets the user save a track as ringtone, notification or alarm sound
 * through SetRingtoneService. The playlist is either built at once from string-array resources or,
 * when it is expandable, loaded, expanded and saved by the Audio230362_PlaylistManager service,
 * which returns the result through a static slot and announces it by broadcast. onStart binds the
 * audio and cache services and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Shuffle and repeat modes persist in a named preferences file, while scroll
 * position and playback state go to the activity's own preferences. Setting a ringtone may pause
 * for the write-settings screen and a storage permission request, with the pending action held in
 * two fields until it resumes.
 */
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the list; refreshPlaylistView passes this instance to the
 * PlaylistAdapter in all three roles.
 */
public class Audio230362 extends AndromoActivity
                      implements View.OnClickListener,
                                 PlaylistAdapter.ItemClickListener,
                                 PlaylistAdapter.ContextMenuListener
{
    // Context menu groups; the first three are also used as permission request codes.
    private static final int RINGTONE_SELECTED = 1;
    private static final int NOTIFICATION_SELECTED = 2;
    private static final int ALARM_SELECTED = 3;
    /**
     * SHARE_SELECTED and the constants after it are only context-menu group ids.
     * onCreateContextMenu adds just the track-info, ringtone, notification, alarm and share
     * groups, while onContextItemSelected also handles the cache and playback groups.
     */
    private static final int SHARE_SELECTED = 4;
    private static final int TRACK_INFO_SELECTED = 6;
    private static final int CACHE_DOWNLOAD_AND_PLAY_SELECTED = 11;
    private static final int CACHE_DOWNLOAD_SELECTED = 12;
    private static final int CACHE_CANCEL_SELECTED = 13;
    private static final int PLAY_SELECTED = 14;
    private static final int PLAY_NOW_SELECTED = 15;
    private static final int PAUSE_SELECTED = 16;
    private static final int STOP_SELECTED = 17;
    private static final int RESET_POS_SELECTED = 18;
    private static final int CACHE_DELETE_SELECTED = 19;

    /**
     * Playlist file name sent under the FILENAME extra with every load, save and expand request to
     * the playlist manager service.
     */
    private static final String PLAYLIST_FQN = "Audio230362_playlist.json";
    /**
     * Cache state file name handed to AudioCacheService.requestSave as soon as the cache service
     * connects.
     */
    private static final String CACHE_FQN = "Audio230362_cache.dat";
    /**
     * Keys in the app-level preferences file; their values are the enum names of the shuffle and
     * repeat modes, read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Theme colour index from AppColors, resolved once in onCreate; -1 means not resolved yet.
     * Share fallbacks use it to fetch the app label.
     */
    private int             resolvedTheme = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType      playerType = PlayerType.STREAM;
    private Toast           toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Playlist shown in the list. It is null until onCreate builds it from resources or a playlist
     * manager broadcast delivers one, and it may be swapped for the service's own instance when
     * the two match.
     */
    private Playlist    playlist;
    private LoadTask   trackInfoTask;

    /**
     * Tints for the control bar, both starting as the same translucent white. applyToolbarTheme
     * recomputes them; activeColor is used for the main controls and for shuffle or repeat when
     * enabled, inactiveColor for those two when off.
     */
    private int    activeColor = 0xdfffffff;
    private int    inactiveColor = 0xdfffffff;

    private int    toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * True only on a fresh launch with no saved state. Whichever of refreshPlaylistView and
     * onServiceConnected first sees both a playlist and a service may start track 0, then clears
     * it, so a screen rotation never restarts playback.
     */
    private boolean autoStartPending;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding stops onStart from calling bindService again while a bind is still pending;
     * onStop clears both flags after unbinding.
     */
    private boolean   serviceBound = false;
    private boolean  serviceBinding = false;
    private boolean   cacheBound;
    /**
     * Context-menu switches: they decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on a selection.
     */
    private boolean  allowRingtone = true;
    private boolean  allowNotification = true;
    private boolean  allowAlarm = true;
    private boolean  allowShare = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean  showShareAction = false;
    /**
     * True when the track resources describe a playlist that the manager must expand; it also
     * gates the refresh menu item, the save in onStop and the resync in onRestart.
     */
    private boolean  playlistExpandable;
    private boolean  refreshNeeded;
    /**
     * Set when a refresh animation is wanted before the refresh menu item exists, so
     * onCreateOptionsMenu can start it once it finds the item.
     */
    private boolean  showProgress;
    private MenuItem refreshItem;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver    playlistReceiver;

    /**
     * Last text put in the title view. It is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * Ringtone group id and track position carried across the permission dialogs and the Settings
     * screen; -1 in both means nothing is pending. Every completion, refusal and cancel path
     * resets both.
     */
    private int    pendingRequestType = -1;
    private int    pendingTrackIndex = -1;

    private static boolean isFirstRun = true;
    /**
     * Flipped on each blinkTimer tick to flash the current-time label while paused.
     */
    private boolean       blinkOn = false;

    /**
     * Created during construction, so it posts to the looper of the thread that built the
     * activity; the dialog work in showTrackInfo and onPrepareDialog is posted through it.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;

    /**
     * Screen rotation captured in onCreate; -1 until then.
     */
    private int   displayRotation = -1;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * State of track-info dialog 2. It is kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean       trackInfoShowing;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The metadata task in flight and the item it belongs to while progress dialog 3 is up. A
     * non-null pendingItem is saved, and onCreate treats it as an interrupted fetch.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * Compared by isNewBadHtml with an item's URI; saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Analytics event name: the lowercased type string followed by "_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio230362_activity_title));
    }

    /**
     * Parent activity class names come from a string-array resource rather than code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return (res.getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared static checker, passing this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return (parentChecker.isReachable(this,"material"));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230362_activity_title);

        // music_controls is a ViewStub in audio_main; setInflatedId(View.NO_ID) leaves the
        // inflated root with the id its own layout gives it instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            // If inflation produced no view, the stub is hidden so it takes no space.
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; updatePlayButtons repeats the same
        // lazy lookup, so either may run first.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip measuring the list itself when only the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a later onCreate on the same instance keeps the earlier value.
        if (resolvedTheme == -1)
        {
            resolvedTheme = AppColors.getDefaultColor(this);
        }

        boolean fetchingTrackInfo = false;
        // On recreation the dialog, status and menu flags come back from the bundle, and
        // autoStartPending stays false so playback is never restarted by a rotation.
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing counts as needing data, as does a saved pendingItem below;
            // either lowers the playlist age limit to 0.
            fetchingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                fetchingTrackInfo = true; //was fetching data at the time of save
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title before the service binds lets the control bar show the last
            // status at once.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

            autoStartPending = false;
        }
        else
        {
            autoStartPending = true;
        }

        // When the playlist manager is idle the playlist source is chosen here; while it is
        // loading or expanding, onCreate waits for its broadcast instead of starting a second job.
        if (!Audio230362_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                         this,
                                  R.array.Audio230362_track_types,
                                  R.array.Audio230362_track_files
            );

            if (playlistExpandable)
            {
                refreshNeeded = true;
                // On a normal start a saved playlist may be up to 86400000 ms (24 hours) old; with
                // the track-info dialog showing or being fetched, 0 is passed as the maximum age
                // instead.
                long maxAge = (!trackInfoShowing && !fetchingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four string-array
                // resources, so no service round trip or broadcast is involved and the list can be
                // filled immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230362/playlist_712534_617121_230362";

                Playlist.PlaylistExpander resourceExpander = expander
                    .fromResources(this,
                                      R.array.Audio230362_track_files,
                                      R.array.Audio230362_track_titles,
                                      R.array.Audio230362_track_descriptions,
                                      R.array.Audio230362_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the persisted preferences so a rebuilt playlist keeps the user's
                // last choice.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Only on a fresh launch are the flags recomputed here; after recreation they were
            // already restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                             this,
                             R.array.Audio230362_track_types,
                             R.array.Audio230362_track_files
                                                          );
                refreshNeeded = playlistExpandable;
            }
            // While an expansion runs, the refresh item shows its action view, or showProgress
            // records that it should once the menu exists.
            if (Audio230362_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Applies the default colours now; onToolbarSwatchReady calls applyToolbarTheme again once
        // a swatch colour is known.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int menuTextColor)
    {
        // -1 means no swatch colour: the control bar background stays as it is, but the text
        // colour still reaches applyToolbarTheme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(menuTextColor);
    }

    private void applyToolbarTheme(int menuTextColor)
    {
        // -1 asks for the colour defined by the toolbar_theme attribute; when that attribute is
        // unset, activeColor keeps its previous value.
        if (menuTextColor == -1)
        {
            // If the toolbar theme attribute is defined, use it instead.
            int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                menuTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
                activeColor = menuTextColor;
            }
        }
        else
        {
            activeColor = menuTextColor;
        }
        // inactiveColor starts equal to activeColor and is dimmed only when the toolbar_theme
        // attribute exists.
        inactiveColor = activeColor;

        int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resid), activeColor);
        }

        ImageView view;

        // Play, pause, previous, next, the title and both time labels take activeColor; shuffle
        // and repeat start at inactiveColor until updateShuffleIcon and updateRepeatIcon pick a
        // tint per mode.
        view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(activeColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null)
        {
            timeView.setTextColor(activeColor);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner again into the same container that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start so a changed preference applies after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

            // start and bind to AudioService
            //
            if ((serviceBound == false) && (serviceBinding == false))
            {
                // Binding gives direct access to the AudioService object; the flag is set before
                // bindService so a second onStart cannot bind twice while this one is pending.
                serviceBinding = true;

                Intent serviceIntent = new Intent(
                              "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                              null,
                              this,
                              AudioService.class
                );
                serviceIntent.putExtra(
                                      "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                                      0
                );
                bindService(
                  serviceIntent,
                  audioConnection,
                  Context.BIND_AUTO_CREATE
                );
            }

        // cacheBound turns true only in cacheConnection.onServiceConnected, not when bindService
        // is called.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registrations pair one to one with start and stop.
        if (audioReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");

            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");

                // The filters also require the default category on incoming broadcasts.
                filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");

                filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.ERROR");

                filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection audioService is still null, so the seek bar stays disabled
        // until onServiceConnected calls this again.
        updatePlayerControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is in flight; onCreate reads its presence as an interrupted
        // fetch.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate restores 0.
        if (trackInfoShowing && (trackInfoView != null))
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

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialog ids: 2 is the track-info dialog and 3 the progress dialog shown while
        // metadata is fetched. Content is filled in onPrepareDialog, since a managed dialog is
        // created once per id until removeDialog is called.
        switch(id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return (builder
                    .setView(
                        trackInfoView
                    )
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                // Clearing the flag records that the dialog is closed, so
                                // onSaveInstanceState no longer saves it as showing.
                                trackInfoShowing = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        }
                    )
                    .create());
            }

            case 3:
            {
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling aborts the fetch, clears the pending pair and removes
                            // dialog 3 so the next request creates and prepares it again; with no
                            // task pending, nothing happens.
                            if (Audio230362.this.pendingTask != null)
                            {
                                Audio230362.this.pendingTask.cancel(true);
                                Audio230362.this.pendingTask = null;
                                Audio230362.this.pendingItem = null;
                                Audio230362.this.removeDialog(3);
                            }
                        }
                    }
                );
                return (trackInfoDialog);
            }

            default:
            {
                return (super.onCreateDialog(id));
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
            {
                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, separator and text only when non-empty; a null or empty value hides
                // all three views.
                if (trackInfoShowing && (trackInfoView != null))
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        String text = ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ?
                                        getString(R.string.track_has_no_title) :
                                        trackInfoTitle;

                        textView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout, when the ScrollView
                            // knows its content height; it restores trackInfoScrollY, which is 0
                            // for a fresh dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
            {
                // Preparing dialog 3 is what starts the fetch, so each showDialog(3) launches a
                // new task and pendingItem must be set before calling it.
                final AudioItem audioItem = pendingItem;

                if (audioItem != null)
                {
                    // For live items a stream metadata task runs when isNewBadHtml accepts the
                    // URI; otherwise the dialog opens with TrackInfo2.empty() and no network
                    // fetch.
                    if (audioItem.type.isLive())
                    {
                        if (isNewBadHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;

                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo)
                                {
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        // Asset items are opened from the app's assets, prefixed with the playlist
                        // folder when non-empty; for example folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try
                            {
                                String assetPath = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the pending state is cleared and
                                // showTrackInfo is posted with null info, so the dialog still
                                // shows the title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                showTrackInfo(audioItem, null);
                                            }
                                        }
                                    );
                                }
                            }
                        }
                        else
                        {
                            // Any other non-live item is read as a file or URL by FileInfoTask
                            // using the item URI.
                            FileInfoTask task = new FileInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item there is nothing to fetch; removal is posted so it runs
                    // after this prepare call returns.
                    if (handler != null)
                    {
                        handler.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                }
                            }
                        );
                    }
                }
                break;
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Pending state is cleared at once, before the posted work runs, so a save in between no
        // longer records an in-flight fetch.
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);

                        // TrackInfo2.empty() is compared by identity. With real info the title
                        // gets the current song under the item title after a blank line, and the
                        // stream section lists status, listeners, peak, maximum and bitrate, one
                        // per line.
                        if ((info != null) && (info != TrackInfo2.empty()))
                        {
                            String lineBreak = System.getProperty("line.separator");
                            trackInfoTitle = ((info.getSongTitle().length() > 0) ?
                                item.title + lineBreak + lineBreak + info.getSongTitle() :
                                item.title);
                            trackInfoShoutcast =
                                getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are always cleared here, so those sections stay
                        // hidden; the description comes from the playlist item.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // A fresh dialog starts scrolled to the top; only recreation restores a
                        // saved offset.
                        trackInfoScrollY = 0;
                        trackInfoShowing = true;
                        showDialog(2);

                        isNewBadHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        MenuItem subMenuItem;
        SubMenu  subMenu;

        // Runs each time the menu is shown, so the checked radio items follow changes made through
        // the control-bar buttons.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int resid = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;

                subMenuItem = subMenu.findItem(resid);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Default used if the switch matches no case.
                int resid = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        resid = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        resid = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        resid = R.id.repeat_mode_all;
                        break;
                    }
                }

                subMenuItem = subMenu.findItem(resid);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With the share action enabled, the item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded; refreshItem is kept so
        // updateRefreshItem and stopRefreshAnimation can toggle its action view, and a pending
        // showProgress starts it now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress)
            {
                updateRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Decides whether the base class also sees the item: shuffle items always pass through,
        // repeat items only when there is no playlist.
        boolean callSuper = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Scroll position and playback state are stored before the playlist is rebuilt
                // from resources.
                savePlaybackState();
                expandPlaylist();
                String eventName = Audio230362.getEventName();
                String customEventData = getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.stop:
            {
                // Stop is sent as an intent with the service's own stop action rather than as a
                // direct call on the service.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(
                                                audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass()
                    );

                    startService(serviceIntent);
                }
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                callSuper = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                callSuper = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Without a playlist the repeat mode is not applied here, and the item goes to the
                // base class.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    callSuper = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    callSuper = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    callSuper = true;
                }
                break;
            }

            case R.id.share:
            {
                String trackTitle;
                String trackUrl;

                String message = "";
                // When the service is prepared, the message is the listening_to text for its
                // now-playing title, then a space and the current item's URL. Otherwise the local
                // current item is formatted, and if the message is still empty a generic
                // listening_to text with the app label is used.
                if ((audioService != null) && audioService.isPrepared())
                {
                    trackTitle = audioService.getNowPlayingText();
                    // The placeholder no_track text is not treated as a track title.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl())
                    {
                        trackUrl = currentItem.uri;

                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += trackUrl;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    String trackLabel = formatTrackLabel(playlist.getCurrentItem());
                    message = trackLabel;
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppColors.getLabel(this, resolvedTheme));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);
                break;
            }

            default:
            {
                callSuper = true;
                break;
            }
        }

        return ((callSuper) ? super.onOptionsItemSelected(item) : true);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands the activity's playlist to the service and asks it to start at the playlist's
        // current index, or 0 with no playlist, carried in the TRACK_INDEX extra.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(
                                              audioService.getPlayAction(),
                                              null,
                                              this,
                                              audioService.getClass()
                );
                serviceIntent.putExtra(
                          "com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                                             (playlist == null) ? 0 : playlist.getCurrentIndex()
                );
                serviceIntent.putExtra(
                          "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                                       0
                );

                startService(serviceIntent);

                String eventName = Audio230362.getEventName();
                String customEventData = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(
                                              audioService.getPauseAction(),
                                              null,
                                              this,
                                              audioService.getClass()
                );

                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(
                                              audioService.getStopAction(),
                                              null,
                                              this,
                                              audioService.getClass()
                );

                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local playlist cursor moves and the list redraws, with no
            // playback started.
            if (isPlaylistActive())
            {
                Intent serviceIntent = new Intent(
                                              audioService.getPreviousAction(),
                                              null,
                                              this,
                                              audioService.getClass()
                );

                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent serviceIntent = new Intent(
                                              audioService.getNextAction(),
                                              null,
                                              this,
                                              audioService.getClass()
                );

                startService(serviceIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with the
            // new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // each step showing a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent   serviceIntent;
        Intent   cacheIntent;

        // Context items carry the track position as their item id and the action as their group
        // id, as set in onCreateContextMenu.
        int pos = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (pos == -1)
        {
            return (super.onContextItemSelected(item));
        }

        boolean handled = true;
        switch (item.getGroupId())
        {
            case Audio230362.RINGTONE_SELECTED:
            {
                // Ringtone, notification and alarm need write-settings access first, then storage
                // permission; either step may pause for a dialog and resume later from the pending
                // fields.
                if (allowRingtone)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(Audio230362.RINGTONE_SELECTED, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(Audio230362.RINGTONE_SELECTED, pos);
                    }
                }
                break;
            }

            case Audio230362.NOTIFICATION_SELECTED:
            {
                if (allowNotification)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(Audio230362.NOTIFICATION_SELECTED, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(Audio230362.NOTIFICATION_SELECTED, pos);
                    }
                }
                break;
            }

            case Audio230362.ALARM_SELECTED:
            {
                if (allowAlarm)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(Audio230362.ALARM_SELECTED, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(Audio230362.ALARM_SELECTED, pos);
                    }
                }
                break;
            }

            case Audio230362.SHARE_SELECTED:
            {
                if (allowShare)
                {
                    String trackLabel;
                    AudioItem audioItem;
                    Intent    shareIntent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            trackLabel = formatTrackLabel(audioItem);
                            if (trackLabel.length() == 0)
                            {
                                trackLabel = getString(R.string.listening_to, AppColors.getLabel(this, resolvedTheme));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            // If the row is the service's current track, playback rewinds to 0 with autoplay off;
            // in every case with a bound cache service, the cache item version for the row's URI
            // is set to 0 and the list redraws.
            case Audio230362.RESET_POS_SELECTED:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean updateAdapter = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemVersion(playlist.getUri(pos), 0);
                        }
                        updateAdapter = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemVersion(playlist.getUri(pos), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Both play entries take the same path as tapping a row.
            case Audio230362.PLAY_SELECTED:
            case Audio230362.PLAY_NOW_SELECTED:
            {
                playTrack(pos);
                String eventName = Audio230362.getEventName();
                String customEventData = getActivityTitleForAnalytics();
                break;
            }

            case Audio230362.PAUSE_SELECTED:
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(
                                                 audioService.getPauseAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass()
                    );

                    startService(serviceIntent);
                }
                break;
            }

            case Audio230362.STOP_SELECTED:
            {
                if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(
                                                 audioService.getStopAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass()
                    );

                    startService(serviceIntent);
                }
                break;
            }

            case Audio230362.TRACK_INFO_SELECTED:
            {
                // Both branches set pendingItem and show dialog 3; onPrepareDialog chooses the
                // live or file path itself.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        if (audioItem.type.isLive())
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                        else
                        {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            }

            case Audio230362.CACHE_CANCEL_SELECTED:
            {
                // Cancel needs a bound cache service; with none, the selection does nothing.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case Audio230362.CACHE_DOWNLOAD_SELECTED:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    // Only cacheable, non-live items download. With the cache service bound the
                    // call is direct; otherwise an intent starts AudioCacheService with the URI
                    // and the autoplay flag.
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            cacheIntent = new Intent(
                                          "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                          null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                        );
                            cacheIntent.putExtra(
                              "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                                      audioItem.uri
                            );
                            cacheIntent.putExtra(
                              "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                                      false
                            );
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case Audio230362.CACHE_DOWNLOAD_AND_PLAY_SELECTED:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            // Same as the download case except that the autoplay argument is true.
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            cacheIntent = new Intent(
                                          "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                          null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                        );
                            cacheIntent.putExtra(
                              "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                                      audioItem.uri
                            );
                            cacheIntent.putExtra(
                              "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                                      true
                            );
                            startService(cacheIntent);
                        }

                        String eventName = Audio230362.getEventName();
                        String customEventData = getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Delete also works without a binding by sending the DELETE action with the URI to
            // AudioCacheService.
            case Audio230362.CACHE_DELETE_SELECTED:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            cacheIntent = new Intent(
                                          "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                          null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                        );
                            cacheIntent.putExtra(
                              "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                                      audioItem.uri
                            );
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return ((handled) ? true : super.onContextItemSelected(item));
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        String eventName = Audio230362.getEventName();
        String customEventData = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // An invalid position gets no menu entries at all.
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        // Each entry carries its action as group and the position as item id;
        // onContextItemSelected reverses this mapping.
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
                menu.add(Audio230362.TRACK_INFO_SELECTED, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when hasTelephony is true; notification and alarm depend
        // only on their switches.
        if (allowRingtone && hasTelephony())
        {
            menu.add(Audio230362.RINGTONE_SELECTED, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotification)
        {
            menu.add(Audio230362.NOTIFICATION_SELECTED, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarm)
        {
            menu.add(Audio230362.ALARM_SELECTED, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare)
        {
            menu.add(Audio230362.SHARE_SELECTED, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving in onPause covers both leaving the screen and configuration changes.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning from the background resyncs an expandable playlist: status EXPANDED starts a
        // fresh expansion, SAVED reloads with the 24-hour limit, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio230362_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being retained for a configuration change; onPause clears the flag.
        configChanging = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio230362_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared after unbinding so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes the next updatePlayerControls look them up again and
        // reload the now-playing title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the blink loop before the pending fetch is cancelled and the service reference is
        // dropped.
        blinkTimer.stop();

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // Only Settings.System.canWrite is checked, not the result code; on success the pending
        // action moves on to the storage-permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                {
                    saveTrackWithPermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes equal the ringtone group ids, so a grant applies the pending track with
        // the matching type. The pending fields are cleared in every case, including codes passed
        // to the base class.
        switch (requestCode)
        {
            case Audio230362.RINGTONE_SELECTED:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case Audio230362.NOTIFICATION_SELECTED:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case Audio230362.ALARM_SELECTED:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void saveTrackWithPermission(final int requestType, int trackIndex)
    {
        // The request is stored first so a later permission result can finish it.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // Without storage permission it asks, after a rationale dialog when Android says one is
        // due, and returns; the work then finishes in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestType is the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(
                                    Audio230362.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType
                                                                 );
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, ok, cancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
            return;
        }

        // requestType values match the context-menu groups; any other value does nothing but still
        // clears the pending state.
        switch (requestType)
        {
            case Audio230362.RINGTONE_SELECTED:
            {
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case Audio230362.NOTIFICATION_SELECTED:
            {
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case Audio230362.ALARM_SELECTED:
            {
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex)
    {
        // The pending pair survives the Settings screen and is read again in onActivityResult.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings screen for this app's package; the result
                        // returns to onActivityResult with code 50.
                        permissionIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        Audio230362.this.startActivityForResult(permissionIntent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, ok, cancel);
    }

    private void setRingtone(int trackIndex, int ringtoneType)
    {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and telephony for the ringtone type. Each failure shows a toast naming the sound
        // type and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The write itself happens in SetRingtoneService, which gets the item, the playlist folder
        // (possibly null) and the ringtone type; its outcome comes back as a broadcast.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(serviceIntent);
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resid;
        // Throws IllegalArgumentException for any type other than alarm, ringtone or notification;
        // the callers here pass only those three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resid = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resid = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resid = R.string.notification_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return (getString(resid));
    }

    private void loadPlaylist(long pendingAgeMS)
    {
        // Asks the playlist manager to read the saved file with the given maximum age in
        // milliseconds; the answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent serviceIntent = new Intent(
                                                      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.action.LOAD",
                                                      null,
                                                      this,
                                                      Audio230362_PlaylistManager.class
        );
        serviceIntent.putExtra(
                                              "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                                                      PLAYLIST_FQN
        );
        serviceIntent.putExtra(
                          "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                            pendingAgeMS
        );
        startService(serviceIntent);
    }

    private void savePlaylist()
    {
        // Saving runs in the manager service; the PLAYLIST_SAVED broadcast arrives in
        // PlaylistManagerReceiver, which takes no action on it.
        Intent serviceIntent = new Intent(
                                                      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.action.SAVE",
                                                      null,
                                                      this,
                                                      Audio230362_PlaylistManager.class
        );
        serviceIntent.putExtra(
                                              "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                                                      PLAYLIST_FQN
        );

        // The playlist is handed over directly rather than through the Intent.
        //
        Audio230362_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    private void expandPlaylist()
    {
        // Uses the application context, so the request is not tied to this activity instance.
        Intent serviceIntent = new Intent(
                                                      "com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.action.EXPAND",
                                                      null,
                                                      getApplicationContext(),
                                                      Audio230362_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230362/playlist_712534_617121_230362";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // A playlist carrying this activity's id and persisted modes, built without the resource
        // arrays, goes through the static slot; the four array ids in the extras tell the service
        // what to expand into it.
        Audio230362_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra(
              "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                                            R.array.Audio230362_track_files
        );
        serviceIntent.putExtra(
              "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                                            R.array.Audio230362_track_titles
        );
        serviceIntent.putExtra(
              "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                            R.array.Audio230362_track_descriptions
        );
        serviceIntent.putExtra(
              "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                            R.array.Audio230362_track_types
        );

        serviceIntent.putExtra(
                                              "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                                                      PLAYLIST_FQN
        );
        // Asks the manager to write the playlist file after expanding; the result comes back as
        // PLAYLIST_EXPANDED or ERROR.
        serviceIntent.putExtra(
                              "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            true
        );

        startService(serviceIntent);

        // Starts the refresh animation, or flags it for when the menu is created.
        updateRefreshItem();
    }

    //
    // Hands a newly loaded playlist to the running AudioService, carrying over the
    // service's current track and playback state where the playlists match.
    //
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service holds a different playlist from the activity's, it continues
                // only if the new playlist matches the service's, and then finds the service's
                // current track in it.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is unset or no longer points at the item it is
                    // playing, the index is recovered from that item, first with indexOf and then
                    // by URI; with no current item it is -1.
                    if ((serviceIndex == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // An index the new playlist does not contain leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Playback state is copied whenever the service had a playlist, including the case
                // where it equals the activity's.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // With no service playlist, the new one is simply handed over with start index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered at runtime, so it runs on the main thread; the playlist itself is read
            // from the manager's static slot, not from the intent.
            String action = intent.getAction();
            String stringExtra;

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the swap, against the old playlist: true when the service has
                // none or holds one matching the activity's.
                boolean restartService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                // Persisted user modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio230362_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio230362.this.playlist = loadedPlaylist;
                    Audio230362.this.playlist.repeatMode = repeatMode;
                    Audio230362.this.playlist.shuffleMode = shuffleMode;

                    // The service's track and playback state are carried into the loaded playlist
                    // before the list is redrawn.
                    attachPlaylistToService(Audio230362.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (restartService)
                    {
                        audioService.setPlaylist(Audio230362.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    // A paused session of this playlist makes the current-time label blink.
                    if ((audioService != null) && isPlaylistActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except that the playlist is not saved again here;
                // expandPlaylist already asked the manager to save after expanding.
                boolean restartService = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio230362_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    Audio230362.this.playlist = loadedPlaylist;
                    Audio230362.this.playlist.repeatMode = repeatMode;
                    Audio230362.this.playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(Audio230362.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartService)
                    {
                        audioService.setPlaylist(Audio230362.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expansion has finished, so the refresh animation stops even if no playlist
                // came back.
                stopRefreshAnimation();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230362.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed with valueOf, which throws IllegalArgumentException
                // for a name not in PlaylistStatus.
                stringExtra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");

                if (stringExtra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        // Only expansion errors stop the refresh animation; load and save errors
                        // change nothing here.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void refreshPlaylistView()
    {
        // Called from onCreate and from broadcasts; with no list view there is nothing to refresh.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once with this activity as context, click listener and
            // context-menu listener; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio230362
            ));
        }
        else
        {
            PlaylistAdapter adapter =  (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        //
        // Restore the scroll position saved in savePlaybackState()
        //
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The saved row index, 0 by default, is reapplied each time the playlist changes.
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Track 0 starts on a fresh launch only if the service is stopped, or paused on a
        // different playlist; a paused session of the same playlist is left for the user to
        // resume.
        if (autoStartPending && (playlist != null) && (audioService != null))
        {
            boolean playlistIsSame = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
            {
                playTrack(0);
            }
            autoStartPending = false;
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // Mode preferences live in a named file shared across the app, separate from
        // getPreferences, which holds this activity's scroll and playback data.
        return (getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE));
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAppPreferences();
        // Reads the stored enum name, defaulting to SEQUENTIAL; valueOf throws
        // IllegalArgumentException for a name that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = (prefs != null) ?
                            Playlist.ShuffleMode.valueOf(prefs.getString(Audio230362.PLAYLIST_MODE,
                                                  Playlist.ShuffleMode.SEQUENTIAL.name())) :
                                            null;
        // Reached only when the preferences object is null; the playlist's mode wins, then the
        // service's, then SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return (shuffleMode);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is stored, or 0 when no row is fully visible.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The playlist's playback state name and current index are stored only
                        // when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        //
        // Apply the shuffle mode and save it in Shared Preferences.
        //
        if (playlist != null)
        {
            // Switching to SHUFFLE reorders the activity's playlist at once; switching back only
            // changes the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode and is reshuffled only when it is not already
        // in the same order as the activity's playlist.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is persisted so getShuffleMode and rebuilt playlists pick it up later.
        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor spEdit = sp.edit();
            if (spEdit != null)
            {
                spEdit.putString(Audio230362.PLAYLIST_MODE, shuffleMode.name());
                spEdit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
        {
            return;
        }

        // SHUFFLE tints the button with activeColor and SEQUENTIAL with inactiveColor; the shuffle
        // image is reset only for SEQUENTIAL and unknown values.
        int color = inactiveColor;
        switch (shuffleMode)
        {
            case SEQUENTIAL:
            {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }

            case SHUFFLE:
            {
                color = activeColor;
                break;
            }

            default:
            {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the stored name with default OFF; valueOf throws IllegalArgumentException for an
        // unknown name, and the fallbacks below run only when the preferences object is null.
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = (prefs != null) ?
                            Playlist.RepeatMode.valueOf(prefs.getString(Audio230362.REPEAT_MODE,
                                                 Playlist.RepeatMode.OFF.name())) :
                                            null;
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return (repeatMode);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        //
        // Apply the repeat mode and save it in Shared Preferences.
        //
        if (audioService != null)
        {
            // Unlike shuffle, repeat reaches the service through setRepeatMode rather than by
            // editing the service's playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences sp = getAppPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor spEdit = sp.edit();
            if (spEdit != null)
            {
                spEdit.putString(Audio230362.REPEAT_MODE, repeatMode.name());
                spEdit.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // Does nothing if the repeat indicator is not in the layout.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null)
        {
            return;
        }

        int color = inactiveColor;
        switch (repeatMode)
        {
            case OFF:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }

            case ONE_TRACK:
            {
                // ONE_TRACK swaps in the repeat-one image; OFF and ALL_TRACKS use the plain repeat
                // image and differ only in tint.
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            }

            case ALL_TRACKS:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            }

            default:
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, so callers can pass null to change a mode silently.
        if ((message == null) || (message.length() <= 0))
        {
            return;
        }

        // One Toast is reused, so rapid toggles replace the text instead of queuing several
        // toasts.
        if (toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    private void showConfirmDialog(
                   String prompt,
                   DialogInterface.OnClickListener listener,
                   DialogInterface.OnCancelListener cancelListener
    )
    {
        // Both buttons share one listener, which tells them apart by the button argument; back or
        // outside-touch cancel goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private boolean hasTelephony()
    {
        // Devices without a phone radio report PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only an explicit
        // PHONE_TYPE_NONE blocks ringtone setting.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) there is no write-settings check and the result is always
        // true.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this)));
    }

    private String formatTrackLabel(AudioItem item)
    {
        String trackLabel = "";

        // Example: title "Song", album "A", year "Y", no artist, and a URL U give "Song (A, Y) U"
        // inside the listening_to string. Without a title the URI alone is used; with neither,
        // listening_to receives an empty string.
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String trackTitle = item.title;

            String trackAlbum = item.album;
            String trackArtist = item.artist;
            String trackYear = item.year;

            boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
            boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
            boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

            // The parenthesised part joins whichever of album, artist and year are present, in
            // that order, separated by commas.
            if ((hasAlbum || hasArtist || hasYear))
            {
                // Add the metadata in parentheses next to the title.
                // This handles all cases from album only, through all three tags.
                trackTitle += " (";
                if (hasAlbum)
                {
                    trackTitle += trackAlbum;
                    if (hasArtist)
                    {
                        trackTitle += ", " + trackArtist;
                    }
                    if (hasYear)
                    {
                        trackTitle += ", " + trackYear;
                    }
                }
                else if (hasArtist)
                {
                    trackTitle += trackArtist;
                    if (hasYear)
                    {
                        trackTitle += ", " + trackYear;
                    }
                }
                else if (hasYear)
                {
                    trackTitle += trackYear;
                }
                trackTitle += ")";
            }

            trackLabel = trackTitle;
            // The URI is appended only when the item reports that it has a URL.
            if (item.hasUrl())
            {
                if (trackLabel.length() > 0)
                {
                    trackLabel += " ";
                }
                trackLabel += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0))
        {
            trackLabel = item.uri;
        }
        return (getString(R.string.listening_to, trackLabel));
    }

    private void playTrack(int position)
    {
        // The playlist cursor moves first; the item is then read back through the adapter, and a
        // position it cannot resolve stops here without contacting the service.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem == null)
        {
            return;
        }

        if (audioService != null)
        {
            // Playlist, start index 0 and autoplay off are set before the play intent, whose
            // TRACK_INDEX extra carries the chosen row.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(
                                       audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass()
            );
            serviceIntent.putExtra(
                      "com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                                         position
            );

            startService(serviceIntent);

            // Nulling the title view makes updatePlayerControls reload the now-playing text.
            trackTitleView = null;

            // If not yet bound, it binds with the same play intent; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(
                     serviceIntent,
                     audioConnection,
                     Context.BIND_AUTO_CREATE
                );
            }
            else
            {
                updatePlayerControls();
            }
        }
    }

    private void updatePlayerControls()
    {
        // Looked up afresh on each call, since onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The seek bar is enabled only while the service plays this playlist.
            if ((audioService != null) && isPlaylistActive())
            {
                seekBar.setEnabled(true);

                // Once prepared, the bar's maximum is the track duration and the time labels show
                // position and duration, each falling back to "0:00" when the service reports -1.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    String timeLabel;
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        timeLabel = TimeFormatter.format(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeLabel = "0:00";
                    }
                    setCurrentTime(timeLabel);

                    int totalTime = audioService.getDuration();
                    timeLabel = (totalTime != -1) ?
                        TimeFormatter.format(totalTime) :
                        "0:00";

                    setTotalTime(timeLabel);

                    // While playing, seekUpdater is scheduled one second out and keeps itself
                    // going from there.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged
                        (SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlaylistActive())
                                    {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    }
                );

                // The play and pause buttons follow the service's current playing state.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Posted on the seek bar every 1000 ms while playing. It reschedules itself only while
     * isPlaying is true, so pausing ends the loop and updatePlayerControls starts it again.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            else if (seekBar == null)
            {
                return;
            }

            int currentPosition = audioService.getPosition();

            // A position of -1 shows "0:00" in the label while the raw value still goes to the
            // bar.
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTime("0:00");
            }

            // Schedule the next view update.
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    private boolean isPlaylistActive()
    {
        // True only when the service's playlist matches the activity's; service broadcasts and
        // most control actions are ignored otherwise.
        return ((audioService != null) &&
            (playlist != null) &&
            playlist.matches(audioService.getPlaylist()));
    }

    private void updatePlayButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only while playing this playlist.
        boolean showPauseButton = playing && isPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopRefreshAnimation()
    {
        // Collapsing the action view ends the refresh animation; the pending flag is cleared even
        // when there is no item.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        showProgress = false;
    }

    private void setTrackTitle(String text)
    {
        // The text is recorded in statusText even if the view is not found, so it is still saved
        // and restored.
        this.statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void updateRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }

        // With the item present its action view is expanded now; without it, showProgress tells
        // onCreateOptionsMenu to do so later.
        showProgress = (refreshItem == null);
    }

    /**
     * On connect it takes the service object from the binder's reference, refreshes the controls,
     * starts blinking if paused, and reconciles playlists. An empty service receives the
     * activity's playlist, while a matching one replaces it so both share a single instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            // The binder holds a reference to the service object; the cast assumes it refers to an
            // AudioService.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes the activity's playlist with
                // autoplay off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // Adopting the service's instance keeps the list's current-track marker in
                    // step with what the service plays.
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Same auto-start rule as refreshPlaylistView; whichever path sees both a playlist
                // and a service first applies it.
                if (autoStartPending)
                {
                    boolean playlistIsSame = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
                    {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }

            // Icons are refreshed once the service exists, because the mode getters can fall back
            // to it.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; state broadcasts stop
     * the timer and force the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }
    });


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // As soon as the cache service connects, it is given this screen's cache file name
            // through requestSave.
            cacheService.requestSave(CACHE_FQN);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
            {
                // The state name is parsed with valueOf, which throws for a missing or unknown
                // name.
                String stateName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing already shows the pause button and resets the bar and label to
                    // zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Playing refreshes all controls, which also restarts the seek polling loop.
                    case Playing:
                    {
                        updatePlayerControls();
                        updatePlayButtons(true);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows the play button and makes the current-time label blink.
                    case Paused:
                    {
                        updatePlayButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }

                    // Stopped resets the bar and label, shows play, and blanks the title unless it
                    // already holds the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if ((blinkTimer != null) && (currentTimeView != null))
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (!(statusText == null) &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // The list redraws after every state change so row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek position comes from the broadcast extra, defaulting to 0.
                    int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no_track string; a non-empty one is
                // blanked while the service is stopped and the title is not already no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    !(statusText == null) && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
            {
                // Only a non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    //
    // Brings the cache state of each playlist item in line with the files on disk
    // and with the current playback state of AudioService.
    //
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * The activity whose playlist and services are read on the background thread; it must be
         * set before execute.
         */
        Audio230362 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Becomes true when any cache entry changes, and onPostExecute then redraws the list.
            boolean useUpdate = false;

            // Without a playlist or a bound cache service there is nothing to sync, and false is
            // returned.
            if ((activity.playlist == null) || (activity.cacheService == null))
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                return (new Boolean(useUpdate));
            }

            // Both cache preferences are read once per run.
            boolean isCleanupEnabled = CachePreferences.isCacheEnabled();
            boolean isQueueEnabled = CachePreferences.isAutoDownloadEnabled();

            if ((activity.audioService != null))
            {
                boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is compared instead,
                // so no row counts as current.
                AudioItem audioItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = activity.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null)
                    {
                        continue;
                    }

                    String uri = item.uri;
                    boolean isCurrentURI = item.matches(audioItem);

                    //
                    // Synchronize cache with service internals:
                    //
                    if (activity.cacheService.contains(uri))
                    {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        boolean isFileDeleted = false;
                        // A flagged entry is unflagged when cleanup is disabled, the URI is null
                        // or empty, or no file exists at its cache path.
                        if (cacheItem.flagged)
                        {
                            isFileDeleted = (!isCleanupEnabled ||
                                            (activity.cacheService == null) ||
                                            (uri == null) ||
                                            (uri.length() <= 0) ||
                                            !(new File(activity.cacheService.getFilePath(uri))).exists());
                            if (isFileDeleted)
                            {
                                activity.cacheService.setFlag(uri, false);
                                useUpdate |= true;
                            }
                        }

                        CacheItem.CacheState status = cacheItem.state;
                        // Queued entries start a download only when auto-download is on and the
                        // item is cacheable and not live.
                        if (isQueueEnabled && (status == CacheItem.CacheState.QUEUED))
                        {
                            if (item.isCacheable() && !item.type.isLive())
                            {
                                activity.cacheService.download(item.uri, false, false);
                            }
                        }
                        else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                        {
                            // A PLAYING or STREAMING mark on any row other than the service's
                            // current one is reset to STOPPED.
                            if (!isCurrent || !isCurrentURI)
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                useUpdate |= true;
                            }
                        }
                    }

                    // The current row becomes STREAMING or PLAYING while the service plays and
                    // PAUSED while it is paused; a stopped service leaves the row unchanged.
                    if (isCurrent && isCurrentURI)
                    {
                        //URI is current: set state to one of PLAYING, PAUSED or STREAMING
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            useUpdate |= true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            useUpdate |= true;
                        }
                    }
                }
            }
            else
            {
                //
                // Here, activity.audioService is not available, so just update the flags.
                //
                boolean isDeleted;
                // Without a service only the flag check runs, using the same deletion rule as
                // above.
                int size = activity.playlist.size();
                for (int i = 0; (i < size) && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item == null)
                    {
                        continue;
                    }

                    String uri = item.uri;

                    isDeleted = false;
                    if (activity.cacheService.contains(uri))
                    {
                        if (activity.cacheService.getItem(uri).flagged)
                        {
                            isDeleted = (!isCleanupEnabled ||
                                        (activity.cacheService == null) ||
                                        (uri == null) ||
                                        (uri.length() <= 0) ||
                                        !(new File(activity.cacheService.getFilePath(uri))).exists());
                            if (isDeleted)
                            {
                                activity.cacheService.setFlag(uri, false);
                                useUpdate |= true;
                            }
                        }
                    }
                }
            }
            return (new Boolean(useUpdate));
        }

        @Override
        protected final void onPostExecute(final Object useUpdateObject)
        {
            boolean useUpdate = ((Boolean)useUpdateObject).booleanValue();
            // The list redraws only when something changed, the task was not cancelled and the
            // list view still exists.
            if (!isCancelled() && useUpdate && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
