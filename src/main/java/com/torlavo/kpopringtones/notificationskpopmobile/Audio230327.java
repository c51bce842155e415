/*
 * Shows a playlist built from resource arrays and lets the user play, pause, skip, shuffle and
 * repeat it through a bound AudioService, with per-track context actions for ringtones, sharing,
 * caching and track info. When the resource list is expandable, the list comes instead from
 * Audio230327_PlaylistManager, whose broadcasts replace the playlist field, rebuild the adapter
 * and hand the list to the service. Service broadcasts update the seek bar, buttons and title, but
 * only while the service's list matches this playlist. Bindings and receivers are made in onStart
 * and dropped in onStop, so most methods first check the service fields for null.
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
 * Serves as click listener for the control buttons and as item-click and context-menu listener for
 * the PlaylistAdapter rows; the row index passed to those callbacks is the playlist index used
 * throughout the class.
 */
public class Audio230327 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered in onStart and set back to null in onStop, so a non-null value means the receiver
     * is currently registered; setRingtoneReceiver and playlistManagerReceiver follow the same
     * rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; after
     * onServiceDisconnected or onStop it can still point at the old service while serviceBound is
     * false.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; cacheServiceBound guards the bind in onStart and the unbind in
     * onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved in
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager; it
     * decides between loading through Audio230327_PlaylistManager and building the list locally,
     * and whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch with no saved state; whichever of onServiceConnected and
     * refreshAdapter first sees both a playlist and the service decides whether to auto-play track
     * 0, then clears it.
     */
    private boolean pendingScroll;
    /**
     * Keeps the refresh item in the options menu; it is set when the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a startRefreshAnimation call made before the menu item existed, so
     * onCreateOptionsMenu can start the animation once it finds the item.
     */
    private boolean startProgressWhenReady;
    private boolean retaining;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list the rows show. It can be replaced wholesale by the manager broadcasts or by the
     * service's own instance in onServiceConnected, so other code should not keep an old
     * reference.
     */
    private Playlist playlist;
    private MenuItem refreshItem;
    /**
     * True while dialog 2 shows track info; restored from saved state and cleared by the dialog's
     * OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Type code (1 ringtone, 2 notification, 3 alarm) and track index of a sound request waiting
     * on a permission; -1 in either means nothing is pending. They survive the dialogs and the
     * write-settings screen and are cleared when the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Built with the no-argument constructor during field initialisation, so it posts to the
     * thread that created the activity; showTrackInfo and the dialog cleanup use it to run their
     * work there.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched for dialog 3; non-null means a fetch was under way, which
     * onCreate treats as a reason to load the playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown in dialog 2, filled by showTrackInfo and carried across recreation through the
     * saved instance state.
     */
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * shouldFetch returns false for a URI equal to this value; it is carried through the saved
     * instance state, and volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LoadTask cacheLoadTask;
    private CacheUpdateTask cacheUpdateTask;
    private int lastRotation = -1;
    private int toolbarColor;
    /**
     * Tints for the control icons and texts; applyToolbarColor overwrites both from the theme or
     * the toolbar swatch, and the indicators use the active tint for an enabled mode and the
     * inactive one otherwise.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * -1 marks a color not yet resolved; onCreate fills it once from AppColors and it then
     * supplies the label for the share fallback text.
     */
    int defaultColor = -1;
    /**
     * View inflated for dialog 2 in onCreateDialog, read when the dialog is prepared and when its
     * scroll position is saved.
     */
    private View trackInfoView;
    /**
     * serviceBound is true between onServiceConnected and unbinding; serviceBinding marks a bind
     * already requested, so onStart does not bind a second time while the connection is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: each gates its context menu entry and its handler, and shareAsAction
     * decides whether the share item is pinned to the toolbar or removed from the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230327_activity_title);

        // The controls are inflated from a ViewStub; if inflating yields no view, the stub is set
        // to GONE so it takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are normally null at this point; the lazy lookup matches updatePlayControls,
        // and a missing button only means no listener is attached.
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

        // The layout must contain the recycler view: it is used without a null check here and
        // again in playTrack and refreshAdapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = AppColors.getDefaultColor(this);
        }

        boolean showTrackInfoImmediately = false;

        // Restores what onSaveInstanceState wrote; the keys here must match the ones written
        // there.
        if (savedInstanceState != null)
        {
            showTrackInfoImmediately = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoImmediately;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info fetch was interrupted, so the playlist load below
            // uses a zero max age.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
                showTrackInfoImmediately = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // setTrackTitle both shows the saved text and stores it back in statusText.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingScroll = (savedInstanceState == null);

        // When the manager is idle, the list is either requested from it or built here; while it
        // is busy, its result arrives later through PlaylistManagerReceiver.
        if (!Audio230327_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The conditional simply yields the result of isExpandable.
            playlistExpandable = !Playlist.isExpandable(this, R.array.Audio230327_track_types, R.array.Audio230327_track_files) ? false : true;

            if (playlistExpandable)
            {
                // The max age sent with the load is 0 when track info is showing or was being
                // fetched, and otherwise 86400000 ms, which is 24 hours.
                needRefreshAction = true;

                // start the Manager to load/create the list

                startPlaylistLoad(showingTrackInfo || showTrackInfoImmediately ? 0 : 86400000L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same id that expandPlaylist uses and shuffle and repeat modes taken from the
                // stored preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio230327/playlist_712534_617121_230327";

                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio230327_track_files, R.array.Audio230327_track_titles, R.array.Audio230327_track_descriptions, R.array.Audio230327_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                playlist = resourceBuilder.build();

                // The playlist has to be assigned before refreshAdapter, which passes it to a new
                // or existing adapter.
                refreshAdapter();
            }
        }
        else // the Manager is loading or expanding
        {
            // On recreation the saved flags already hold these values; only a fresh start computes
            // them.
            if (savedInstanceState == null)
            {
                playlistExpandable = !Playlist.isExpandable(this, R.array.Audio230327_track_types, R.array.Audio230327_track_files) ? false : true;
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshAnimation only sets
            // startProgressWhenReady and onCreateOptionsMenu starts the animation later.
            if (Audio230327_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to derive the tints from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Repeats the banner load from onCreate into the same container after the base
        // implementation runs.
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio230327_activity_title);
    }

    /**
     * Dispatches by view id. Play, pause and stop go to the service as started-service intents
     * built from the service's own action names and class, so with no service bound those clicks
     * do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands this activity's playlist to the service first, so playing from here
                // takes over the service's list, and starts at the playlist's current index, or 0
                // when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service is playing this list it moves the track itself; otherwise only
                // the local cursor moves and every row is redrawn, and nothing starts playing.
                // Next works the same way.
                if (isPlaybackForPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
                if (isPlaybackForPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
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
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
                // toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is persisted
                // and announced by setRepeatMode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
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
    }

    /**
     * True only when the service is bound and holds a list that matches this playlist per
     * Playlist.matches; it gates the seek bar, the service receiver and the prev and next buttons.
     */
    private boolean isPlaybackForPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Shows pause and hides play only when audio is playing from this list; for example, with the
     * service playing another activity's list, play stays visible here.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        boolean isForPlaylist = (isPlaying && isPlaybackForPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isForPlaylist)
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
            if (isForPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs when bindService succeeds: it stores the service, syncs the seek bar and blink state,
     * and reconciles which list the service holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceRef. audioService is set before
            // anything below reads it.
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Called after audioService is set, since updateSeekBar reads it.
            updateSeekBar();

            // A paused track makes the current time blink, as the receiver's Paused case does.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Three cases: a missing or empty service list gets this playlist without auto-play; a
            // matching list replaces this activity's playlist and the adapter's list, so both
            // refer to the service's instance with its current index and state; a different list
            // is left playing untouched.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // On a fresh launch the first track is played as soon as both the list and the
                // service are present, unless that would interrupt playing audio or resume the
                // service's own paused list. Clearing the flag stops refreshAdapter from handling
                // it a second time.
                if (pendingScroll)
                {
                    boolean isForThis = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !isForThis))
                    {
                        playTrack(0);
                    }

                    pendingScroll = false;
                }
            }

            // The indicators are refreshed once the service exists, since the mode lookups can
            // fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Stores the cache service and asks it to save under this activity's cache file name.
            final ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.requestSave("Audio230327_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Dropping cacheLoadTask here releases the load task together with the connection.
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Asks the manager to load this activity's saved playlist JSON file, with maxAge sent as an
     * extra in milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.action.LOAD", null, this, Audio230327_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230327_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Asks the manager to build the list from the resource arrays, giving it a seed playlist with
     * the shared id, the current modes and this class name, plus the four array ids. The expanded
     * list is read back from the manager's static slot when PLAYLIST_EXPANDED arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230327_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio230327/playlist_712534_617121_230327";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The seed list goes into the manager's static slot before the service is started, so it
        // is in place when the EXPAND intent is handled.
        Audio230327_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230327_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230327_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230327_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230327_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230327_playlist.json");
        // Asks that the expanded list also be written to the same JSON file the load action reads.
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the Manager to expand the playlist and show
        // that something is happening.

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Type is 1, 2 or 3 for ringtone, notification or alarm and also serves as the permission
     * request code, so onRequestPermissionsResult can map the answer back. Pending values are
     * stored first so the dialog callbacks and the result handler can read them.
     */
    private void requestStoragePermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, the request is made only after the user taps OK; Cancel,
            // any other button and dismissal all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Audio230327.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case Dialog.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                // Permission already held: act at once; a type outside 1 to 3 matches no case and
                // only the pending values are cleared.
                case 1:
                    {
                        startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    }
                case 2:
                    {
                        startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    }
                case 3:
                    {
                        startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, and a
     * non-live item. Notification and alarm types then go to SetRingtoneService with the item,
     * folder and type; the ringtone type goes only when isWifiOnly returns true. Every other
     * outcome shows a toast instead.
     */
    private void startSetRingtone(int trackIndex, int type)
    {
        boolean canUpdate = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (canUpdate)
        {
            if (playlist != null)
            {
                AudioItem item = (playlist != null && playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else if (item.type.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else if (isWifiOnly() || type != RingtoneManager.TYPE_RINGTONE)
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The menu item's id carries the track index and its group id the action, as set in
     * onCreateContextMenu. Handled groups return true even when their feature flag is off, so
     * those items never reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index != -1)
        {
            boolean logEvent = false;

            switch (item.getGroupId())
            {
                case 1:
                {
                    // Ringtone, notification and alarm share one chain: write-settings permission
                    // first, which may detour through the system screen and onActivityResult, then
                    // storage permission, then startSetRingtone.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4:
                {
                    // Shares a plain-text description of the chosen track; describeTrack's text is
                    // replaced by one built from the app label only when it is empty.
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        String text = "";

                        if (playlist != null)
                        {
                            AudioItem i = playlist.getItem(index);

                            if (i != null)
                            {
                                text = describeTrack(i);

                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the track and shows dialog 3; the fetch itself starts in onPrepareDialog.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem i = playlist.getItem(index);
                        if (i != null)
                        {
                            i.type.isLive();
                            trackInfoItem = i;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads through the bound cache service when available, otherwise through a
                // DOWNLOAD intent with AUTOPLAY true; live and non-cacheable items are skipped.
                // Group 12 does the same without autoplay.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true); // play when complete
                                startService(intent);
                            }

                            logEvent = true;
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track and mark the event for logging.
                case 14:
                {
                    playTrack(index);
                    logEvent = true;
                    break;
                }
                case 15:
                {
                    playTrack(index);
                    logEvent = true;
                    break;
                }
                // Pause and stop act only when the service's list matches and the chosen row is
                // its current track; any other row is ignored.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean forThis = false;

                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                            {
                                forThis = true;
                            }
                        }

                        if (forThis)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean forThis = false;

                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                            {
                                forThis = true;
                            }
                        }

                        if (forThis)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Restart: for the current track of the service's list it seeks to 0 and resets
                // the cached item version; for any other track only the version reset happens, and
                // only with the cache service bound. Rows are redrawn when either path ran.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean force = false;
                        boolean handled = false;

                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                            {
                                force = true;
                            }
                        }

                        if (force)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setItemVersion(playlist.getUri(index), 0);
                            }

                            handled = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemVersion(playlist.getUri(index), 0);
                                handled = true;
                            }
                        }

                        if (handled)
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
                // Deletes the cached file through the bound service, otherwise through a DELETE
                // intent to the cache service.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Groups not listed here go to the base class.
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            if (logEvent)
            {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of the three types.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                typeId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeId = R.string.ringtone;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(typeId);
    }

    /**
     * Builds the long-press menu for a row. Item ids are the row index and group ids select the
     * action in onContextItemSelected; an invalid index gives an empty menu. The info entry needs
     * a non-null item, and the ringtone entry also needs isWifiOnly to return true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isWifiOnly())
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes are ignored; any other tap plays that row.
        if (index >= 0)
        {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entry for the stored mode each time the menu is shown; a missing menu
     * item or submenu is skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checked = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(checked);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checked = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                    {
                        checked = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        checked = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        checked = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem subItem = subMenu.findItem(checked);

                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned to the toolbar with its icon or removed, depending on
        // shareAsAction.
        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can expand and
        // collapse it; a start requested before the menu existed is replayed here.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Returns true for handled items. The repeat entries need a playlist; the shuffle entries
     * leave handled false, so the base class also sees them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        int id = item.getItemId();

        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        switch (id)
        {
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled |= true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled |= true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled |= true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // The list position is saved before the expand request is sent.
            case R.id.refresh:
            {
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled |= true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled |= true;
                break;
            }
            // Share text prefers the service's prepared track: its now-playing text unless that is
            // the no_track string, then a space and the item URI when it has one, so text T and
            // URL U give listening_to with T, a space and U. Otherwise the playlist's current item
            // is described, and the app label is the last fallback.
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem i = audioService.getCurrentItem();

                    if (i != null)
                    {
                        if (i.hasUrl())
                        {
                            if (text.length() > 0)
                            {
                                text += " ";
                            }

                            text += i.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled |= true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; artist, album, year, stream status and
     * description are each shown with their heading and line only when non-empty and hidden
     * otherwise. Dialog 3 starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title_text != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    title_text.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artist_text != null)
                    {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist_text != null) artist_text.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (album_text != null)
                    {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album_text != null) album_text.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (year_text != null)
                    {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year_text != null) year_text.setVisibility(View.GONE);
                }

                View siteHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View siteLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView site_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (siteHeading != null) siteHeading.setVisibility(View.VISIBLE);
                    if (siteLine != null) siteLine.setVisibility(View.VISIBLE);

                    if (site_text != null)
                    {
                        site_text.setText(trackInfoShoutcast);
                        site_text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (siteHeading != null) siteHeading.setVisibility(View.GONE);
                    if (siteLine != null) siteLine.setVisibility(View.GONE);
                    if (site_text != null) site_text.setVisibility(View.GONE);
                }

                View contentHeading = trackInfoView.findViewById(R.id.description_heading);
                View contentLine = trackInfoView.findViewById(R.id.description_line);
                TextView content_text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (contentHeading != null) contentHeading.setVisibility(View.VISIBLE);
                    if (contentLine != null) contentLine.setVisibility(View.VISIBLE);

                    if (content_text != null)
                    {
                        content_text.setText(trackInfoDescription);
                        content_text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved scroll offset is applied through post, after layout, since
                            // scrolling before the text is measured has no room to move.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (contentHeading != null) contentHeading.setVisibility(View.GONE);
                    if (contentLine != null) contentLine.setVisibility(View.GONE);
                    if (content_text != null) content_text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Live items fetch stream metadata unless shouldFetch rejects the URI, in which case
            // empty info is shown at once. Other items use an asset or a file task, and each
            // result goes to showTrackInfo.
            final AudioItem item = trackInfoItem;

            if (item != null)
            {
                if (item.type.isLive())
                {
                    if (shouldFetch(item.uri))
                    {
                        trackInfoItem = item;

                        StreamMetadataTask task = new StreamMetadataTask(new TrackInfoTask.Listener()
                        {
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }
                        });

                        trackInfoTask = task;
                        String[] parms = new String[1];
                        parms[0] = item.uri;
                        task.execute(parms);
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    // the same listener serves asset files and local files
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        public void onTrackInfo(TrackInfo2 info)
                        {
                            showTrackInfo(item, info);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            // Asset paths join the playlist folder and the item's URI, so folder
                            // audio and URI a.mp3 give audio/a.mp3; a null or empty folder leaves
                            // the URI alone.
                            String filename = item.uri; // the file name in the APK assets
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                            {
                                filename = folder + "/" + filename;
                            }

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(listener);
                        String[] parms = new String[1];
                        parms[0] = item.uri;

                        trackInfoTask = task;
                        task.execute(parms);
                    }
                }
            }
            else
            {
                // With no item, the progress dialog is removed by a posted runnable, after
                // onPrepareDialog has returned.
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
    }

    /**
     * False for null or for the URI stored in lastBadHtml; true for any other URI.
     */
    private boolean shouldFetch(String url)
    {
        if (url != null && !url.equals(lastBadHtml))
        {
            return true;
        }

        return false;
    }

    /**
     * Dialog 2 inflates trackInfoView, which onPrepareDialog fills; OK or cancel clears
     * showingTrackInfo so it is not restored after recreation. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops a running task and discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // Track Info
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case 3: // Get Track Info
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Clears the fetch state at once and posts the rest so the dialogs change on the handler's
     * thread. Null or the TrackInfo2.empty() object gives the item title only; otherwise the title
     * gains two line breaks and the song title, and the stream text lists status, current and
     * unique listeners, peak, max and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog goes away before dialog 2 appears.
                    removeDialog(3);

                    if (info == null || info == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty("line.separator");

                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        // A non-zero status selects the online text. Each listener figure
                        // gets its own line, and bitrate is last.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are always blanked here, so those rows are hidden;
                    // the description comes from the item and the text starts scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    shouldFetch(item.uri);
                }
            });
        }
    }

    /**
     * Stops the blink timer and any info task and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinkTimer.stop();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Binds both services and registers the three receivers, each only when not already done;
     * onStop reverses all of these.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The START action and player type 0 go with the bind, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is synced now even if the service is not connected yet; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters, and forgets the cached title view and seek bar so they are
     * looked up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio230327_PlaylistManager.isSavingOrExpanding(this))
        {
            requestPlaylistSave();
        }

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks it to save to this
     * activity's JSON file.
     */
    private void requestPlaylistSave()
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.action.SAVE", null, this, Audio230327_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230327_playlist.json");
        Audio230327_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are reloaded: a list the manager last expanded is expanded again,
        // a saved one is loaded with a 24-hour max age, and any other status leaves the list as it
        // is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio230327_PlaylistManager.getSavedStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves scroll position, player state and current track each time the activity leaves the
        // foreground.
        savePlaylistPosition();
        retaining = false;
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

        // Keys mirror those read in onCreate. The item is written only while a fetch is pending,
        // and the scroll offset only while dialog 2 shows; otherwise onCreate's default of 0
        // applies.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Moves the service onto a newly loaded list when appropriate, keeping the track it is on; a
     * null service list means the new list is handed over directly.
     */
    private void applyPlaylistToService(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // playlist is the activity's field; both receivers assign newList to it before
                // calling, so this compares the service list with the new list.
                if (!servicePlaylist.isEqualTo(playlist)) // compare against the list when we started
                {
                    // A list that neither equals nor matches the new one belongs elsewhere, so the
                    // service keeps it and the method returns without handing over.
                    if (!servicePlaylist.matches(newList))
                    {
                        return;
                    }

                    // If the service list's current entry is not the item actually playing, the
                    // index is looked up again, first by item in the new list and then by URI. For
                    // example, playing item X found at index 4 of the new list makes 4 current
                    // there; not found leaves -1 and the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newList.indexOf(current);
                            if (index == -1)
                            {
                                // fall back to matching by URI
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before it replaces the
                // service list.
                newList.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 whenever a list is handed over, as at every other
            // setPlaylist call in this class.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Moves the playlist cursor first, then starts the service on that index when the adapter has
     * an item there and the service is bound. Clearing trackTitleView makes the next updateSeekBar
     * refresh the title from the service. If the connection was lost, the play intent is also used
     * to bind again.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem o = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (o != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Saves to this activity's own preferences: the first fully visible row, or 0 when none is,
     * plus the playlist's playback state name and current index; commit writes synchronously.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the saved row. It also takes the fresh-launch auto-play decision if onServiceConnected has
     * not: a stopped service, or one paused on another list, plays track 0, while a service paused
     * on this list is not resumed.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230327);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingScroll && playlist != null && audioService != null)
            {
                boolean isForThis = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isForThis))
                {
                    playTrack(0);
                }

                pendingScroll = false;
            }
        }
    }

    /**
     * Ignores null or empty text; the single Toast is made lazily and reused.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Mode preferences live in a named file, separate from getPreferences, which holds the list
     * position and track state.
     */
    private SharedPreferences getModePrefs()
    {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When the preferences file is available the stored name decides, defaulting to SEQUENTIAL,
     * and the playlist and service fallbacks are not consulted. A stored name that is not a
     * ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        boolean foundMode = false;

        SharedPreferences prefs = getModePrefs();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
            foundMode = true;
        }

        if (!foundMode)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the local list and the service's list, shuffling each on SHUFFLE; the
     * service list is reshuffled only when its order differs from the freshly shuffled local one.
     * The mode is then drawn, persisted and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getModePrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup as getShuffleMode with OFF as the default; the fallbacks apply only if the
     * preferences file is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getModePrefs();

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Pushes the mode to the service and the local list, redraws the indicator and persists it;
     * mode must not be null, since its name is stored.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getModePrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Sequential gets the plain shuffle icon with the inactive tint, shuffle the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            int tint;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                }
                case SHUFFLE:
                {
                    tint = activeTint;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint; ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int tint;

            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a special permission granted on a
     * settings screen; earlier versions need nothing extra.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50, which onActivityResult picks up. Cancel, any other button or dismissal
     * clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        Dialog.OnClickListener listener = new Dialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            cl
        );
    }

    /**
     * Builds the title with optional parentheses and URL, then wraps it in listening_to. Title T,
     * album A, year Y gives T (A, Y); title T and artist R give T (R); no title uses the URI
     * alone; with neither, an empty string goes into the format.
     */
    private String describeTrack(AudioItem item)
    {
        String msg = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                msg = item.title;
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveArtists = item.artist != null && item.artist.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;

                if (haveAlbum || haveArtists || haveYear)
                {
                    msg += " (";

                    if (haveAlbum)
                    {
                        msg += item.album;

                        if (haveArtists)
                        {
                            msg += ", " + item.artist;
                        }

                        if (haveYear)
                        {
                            msg += ", " + item.year;
                        }
                    }
                    else if (haveArtists)
                    {
                        msg += item.artist;

                        if (haveYear)
                        {
                            msg += ", " + item.year;
                        }
                    }
                    else if (haveYear)
                    {
                        msg += item.year;
                    }

                    msg += ")";
                }

                if (item.hasUrl())
                {
                    if (msg.length() > 0)
                    {
                        msg += " ";
                    }

                    msg += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                msg = item.uri;
            }
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Looks the seek bar up each time and enables it only when the service plays this list. Once
     * prepared, max is the duration and progress the position, with -1 shown as 0:00; while
     * playing, progressRunnable is posted one second later and keeps itself going. The listener
     * seeks only for user drags on this list.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaybackForPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeText = "0:00";

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();
                    timeText = "0:00";

                    if (duration != -1)
                    {
                        timeText = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlaybackForPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                    });

                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; a missing view makes the call a no-op.
     * setTotalTimeText works the same way.
     */
    private void setCurrentTimeText(String text)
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

    private void setTotalTimeText(String text)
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

    /**
     * Expands the refresh item's action view if the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and drops any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Returns true when the telephony service is missing or reports a phone type other than none.
     */
    private boolean isWifiOnly()
    {
        boolean wifiOnly = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm != null)
        {
            wifiOnly = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return wifiOnly;
    }

    /**
     * Stores the text even when the view is missing, so it survives in statusText and the saved
     * state.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(s);
        }
    }

    private static String getEventName()
    {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Request code 50 comes back from the write-settings screen, whose result code is not used;
     * the permission is checked again instead. Granted with a complete pending request continues
     * to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission; when the first result is granted, the
     * pending track gets its sound set. Pending values are cleared whatever the code, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // ringtone
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: // notification sound
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: // alarm sound
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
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

    /**
     * Handles service broadcasts, but drops every one of them while the service is not playing
     * this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackForPlaylist())
            {
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; a missing or unknown one makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets progress to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing re-syncs the seek bar, which restarts the one-second progress
                    // updates.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayControls(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    case Paused:
                    {
                        updatePlayControls(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }
                    // Stopped resets progress and blanks the title unless it already shows the
                    // no_track string.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayControls(false);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only once the seek bar has been looked up.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string; real text arriving while stopped blanks
                // the title instead, unless the title already shows no_track.
                String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (status != null)
                {
                    setTrackTitle(status);
                }
            }
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED both install the manager's current list with
     * the stored modes, move the service onto it where appropriate and rebuild the adapter;
     * NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service list with the
                // old list: the service follows the new list when it had none or was on the old
                // one.
                boolean isForService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio230327_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is handed straight back to the manager for saving.
                    requestPlaylistSave();

                    if (isForService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restores the blinking time for a paused track, as onServiceConnected does.
                    if (audioService != null && isPlaybackForPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isForService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio230327_PlaylistManager.getCurrentPlaylist();

                if (newList != null)
                {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isForService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do with this.
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230327.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must name a PlaylistStatus or be null; only an expanding error changes
                // anything here, by stopping the refresh animation.
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                PlaylistStatus error = status == null ? null : PlaylistStatus.valueOf(status);

                if (error == null)
                {
                    return;
                }

                switch (error)
                {
                    case ERROR_SAVING:
                    {
                        break;
                    }
                    case ERROR_LOADING:
                    {
                        break;
                    }
                    case ERROR_EXPANDING:
                    {
                        stopRefreshAnimation();
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Each run moves the bar to the service position and re-posts itself one second later while
     * playing; the chain ends when the service is not playing or the service or seek bar is null.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    String timeText;
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each timer tick flips the current-time view between visible and invisible, only once the
     * view has been looked up; blinkOn carries the state between ticks.
     */
    private boolean blinkOn = false;

    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /**
     * One listener serves both OK and Cancel, so it has to switch on which; dismissal goes to the
     * cancel listener.
     */
    private void showConfirmDialog(String message, Dialog.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Color -1 means derive from the toolbar theme's text color; if the theme has no
     * toolbar_theme, activeTint keeps its previous value. inactiveTint comes from the theme's
     * inactive variant of the active tint, or equals it. Playback buttons and texts take the
     * active tint; shuffle and repeat start inactive until the indicators are updated.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeTint = color;
            }
        }
        else
        {
            activeTint = color;
        }

        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the text color goes on to
     * applyToolbarColor, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Background pass that reconciles the cache service's per-track records with what is playing
     * and redraws rows when anything changed. It reads everything through activity, which must be
     * set before execute.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio230327 activity;

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean updated = (Boolean)o;

            // Results of a cancelled task are dropped.
            if (!isCancelled() && updated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Flagged entries are unflagged unless caching is enabled and the cached file exists;
            // with caching off, for example, every flagged entry is unflagged.
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean deleteUnusedFiles = CachePreferences.isCacheEnabled();
                boolean downloadInCacheQueue = CachePreferences.isAutoDownloadEnabled();

                // With the service bound it also downloads queued entries when auto-download is
                // on, marks PLAYING or STREAMING entries that are not current as STOPPED, and sets
                // the current track to STREAMING, PLAYING or PAUSED.
                if (activity.audioService != null)
                {
                    boolean forThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current = forThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem playlistItem;
                    int playlistSize = activity.playlist.size();

                    // isCancelled is checked on each pass so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.matches(current);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.flagged)
                                {
                                    boolean keepCached = deleteUnusedFiles && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();

                                    if (!keepCached)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState state = item.state;

                                if (downloadInCacheQueue && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable())
                                    {
                                        if (!playlistItem.type.isLive())
                                        {
                                            activity.cacheService.download(playlistItem.uri, false, false);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!forThis || !isCurrent))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            if (forThis && isCurrent)
                            {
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

                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the flag check runs.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);

                                if (item.flagged)
                                {
                                    boolean keepCached = deleteUnusedFiles && activity.cacheService != null && uri != null && uri.length() > 0 && new File(activity.cacheService.getFilePath(uri)).exists();

                                    if (!keepCached)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The Boolean says whether any record changed; onPostExecute uses it to decide on a
            // redraw.
            return new Boolean(updated);
        }
    }
}
