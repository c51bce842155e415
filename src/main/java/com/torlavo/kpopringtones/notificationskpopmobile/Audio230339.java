/*
 * Drives one audio playlist screen: it builds the playlist from string-array resources or gets it
 * from Audio230339_PlaylistManager, binds to AudioService for playback and to AudioCacheService
 * for the download cache, and lets the user set a track as ringtone, notification or alarm sound.
 * Playlist data flows into the playlist field, then into PlaylistAdapter for display, and through
 * syncServicePlaylist and playTrack into the service. Playback state comes back through
 * AudioServiceReceiver broadcasts and the progressUpdater runnable, which drive the seek bar, time
 * labels, play/pause buttons and the paused blink. Services and receivers are bound and registered
 * in onStart and released in onStop, so audioService and cacheService may be null whenever the
 * screen is not started. Setting a tone passes through write-settings and storage permission steps
 * that carry the tone type and list position in two fields from one callback to the next.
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

/**
 * The activity passes itself to PlaylistAdapter as both the row click listener and the context
 * menu listener when refreshList creates the adapter, so row taps arrive in onItemClick and
 * long-press menus in onCreateContextMenu.
 */
public class Audio230339 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle key for lastBadHtml, saved so that a recreated activity still makes isNewHtml skip
     * the same URI.
     */
    private final static String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back; each key must be
     * identical on both sides, or the value is silently lost when the activity is recreated.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";
    /**
     * Holds pendingItem as a parcelable; a non-null value found in onCreate means a track info
     * lookup was under way, and it switches the maxAge given to loadPlaylist to zero.
     */
    private final static String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Vertical scroll offset of the track info ScrollView, captured only while that dialog is
     * showing and reapplied by a posted scrollTo in onPrepareDialog.
     */
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Tone types, used both as context menu group ids and as permission request codes.
     */
    private static final int RINGTONE = 1;
    /**
     * Values 1 to 3 must stay distinct from the group ids 4 and 6 that onCreateContextMenu uses
     * for share and track info, because onContextItemSelected picks its action by switching on the
     * group id.
     */
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /**
     * Request code for the write settings screen.
     */
    private static final int REQUEST_SET_TONE = 50;

    /**
     * max_age value to use when loading playlists.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L; // 24 hours

    private static boolean enabledByDefault = true;
    /**
     * Static helper shared by all instances; isParentReachable passes it this activity and the
     * "material" tag.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * True while the track info dialog (id 2) is open. It is set just before showDialog(2),
     * cleared by that dialog's OK and cancel handlers, and saved across recreation;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    private boolean startProgressWhenReady;
    /**
     * URI that isNewHtml treats as already failed, so a live item with this URI skips the metadata
     * fetch and shows only its own title. Declared volatile so that a write made on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether the options menu keeps the refresh item; onCreate sets it only for
     * expandable playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle. It is kept so the title line survives recreation, and so
     * the Stopped and now-playing handlers can tell whether the title already shows the no_track
     * string.
     */
    private String statusText;

    /**
     * {@link Playlist} object encapsulating the current playlist.
     */
    private Playlist playlist;

    /**
     * Index of the activity's default theme color.
     */
    int themeColor = -1;

    /**
     * request code for runtime permissions while setting a tone.
     */
    private int permissionRequestCode = -1;

    /**
     * position in the playlist of the item we were going to set as a tone while we were asking for permission.
     */
    private int pendingPosition = -1;

    /**
     * Contents of the track info dialog. showTrackInfo or the file and asset listener fill them
     * before showDialog(2), and onPrepareDialog reads them back. They are saved in the bundle so a
     * recreated dialog shows the same values; a null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3), read
     * in onPrepareDialog, and cleared when the lookup finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Type of player read from {@link PodcastPreferences}.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast; it is created on the first message and afterwards only has
     * its text replaced.
     */
    private Toast toast = null;

    /**
     * Color for active shuffle or repeat indicator.
     */
    private int activeColor = -536870913;

    /**
     * Color for inactive shuffle or repeat indicator.
     */
    private int inactiveColor = -536870913;

    /**
     * serviceBound is set by playbackConnection once connected. bindRequested stops onStart from
     * binding a second time while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * {@link BroadcastReceiver} for playback state changes.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * {@link BroadcastReceiver} for updates posted by {@link Audio230339_PlaylistManager}.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * {@link BroadcastReceiver} for updates posted by {@link SetRingtoneService}.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * true if a playlist item may be used as ringtone.
     */
    private boolean ringtoneEnabled = true;

    /**
     * true if a playlist item may be used as notification sound.
     */
    private boolean notificationEnabled = true;

    /**
     * true if a playlist item may be used as an alarm sound.
     */
    private boolean alarmEnabled = true;

    /**
     * true if a playlist item may be shared.
     */
    private boolean shareEnabled = false;

    /**
     * Decides whether onCreateOptionsMenu keeps the share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = false;
    /**
     * Background colour of the music controls, taken from the toolbar swatch when
     * onToolbarSwatchReady delivers a value other than -1.
     */
    private int toolbarColor;

    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask loadTask;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Bound playback service: null before the first connection and after onDestroy, so nearly
     * every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection once connected; it guards both the bind in onStart and the unbind in
     * onStop.
     */
    private boolean cacheBound;
    protected LinearLayoutManager layoutManager;

    /**
     * RecyclerView containing items for this podcast.
     */
    protected RecyclerView recyclerView;

    private View trackInfoView;
    /**
     * True only when onCreate ran without saved state. The first of onServiceConnected and
     * refreshList to see both a playlist and a service may start track 0, and then clears it, so
     * autoplay happens at most once per fresh start.
     */
    private boolean firstLoad;

    /**
     * progress item currently being displayed in the options menu.
     */
    private MenuItem refreshItem;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Makes the current time position blink while music is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick sets the current-time label to blinkVisible and then inverts the flag, so
            // the label alternates between shown and hidden. The Preparing, Stopped and Playing
            // handlers stop the timer and force the label visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread. It posts dialog changes from track info
     * callbacks, and it defers removeDialog(3) until after onPrepareDialog returns.
     */
    private final Handler handler = new Handler();

    /**
     * Runnable that updates the seekBar display.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Copies the service position into the seek bar and the current-time label. It reposts
            // itself 1000 ms later only while the service is playing, so updates stop on pause
            // until updateSeekBar posts it again. A position of -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Last known device rotation.
     */
    private int rotation = -1;

    /**
     * Hooks read by the base activity: analytics title and type, toolbar enabled, not a detail
     * screen, and no custom window colour.
     */
    @Override // AndromoActivity
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230339_activity_title);
    }

    @Override // AndromoActivity
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override // AndromoActivity
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override // AndromoActivity
    protected boolean isDetailActivity() {
        return false;
    }

    @Override // AndromoActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override // AndromoActivity
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource shared with other screens.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // AndromoActivity
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override // AndromoActivity
    protected void setContentView() {
        // audio_main supplies the music_controls stub, the recycler view and the ad container that
        // onCreate looks up; recyclerView is used later without a null check, so the layout must
        // contain it.
        setContentView(R.layout.audio_main);
    }

    @Override // AndromoActivity
    protected void onToolbarSwatchReady(int rgbColor, int colorIndex) {
        // -1 means no swatch colour, so the controls keep their background. The colour index is
        // still passed to applyTheme, which uses any value other than -1 directly as the active
        // colour.
        if (rgbColor != -1) {
            toolbarColor = rgbColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(colorIndex);
    }

    @Override // AndromoActivity
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // AndromoActivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230339_activity_title);

        // The stub is replaced by the music_controls layout. setInflatedId(NO_ID) lets the
        // inflated root keep the id given in that layout, and the stub is hidden only if inflation
        // returned nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                // Nothing was inflated. Hide the stub.
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility; prev, next, shuffle and repeat are only wired to onClick.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize declares that item changes do not alter the RecyclerView's own size, so
        // it can skip some layout passes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // User hasn't selected a theme, load the app's theme color.
        if (themeColor == -1) {
            themeColor = AppColors.getDefaultColor(this);
        }

        // gettingTrackInfo records whether a saved pendingItem exists; below, it only changes the
        // maxAge passed to loadPlaylist.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restoring statusText also writes it to the title view at once, before any service
            // connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Playback starts automatically only on a fresh start.
        firstLoad = savedInstanceState == null;

        // With the manager idle, an expandable playlist is loaded from its saved file, and a fixed
        // one is built from resources. With the manager busy, its later broadcast will deliver the
        // playlist, so only the flags and the progress state are set here.
        if (!Audio230339_PlaylistManager.isLoadingOrExpanding(this)) {
            // First determine whether this playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230339_track_types,
                    R.array.Audio230339_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept any cached playlist while track info is shown or being fetched.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : DEFAULT_MAX_AGE;
                loadPlaylist(maxAge);
            } else {
                // This playlist is pre-populated. Just create it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used by expandPlaylist. The playlist is built
                // synchronously from four parallel arrays (files, titles, descriptions, types) and
                // tagged with the stored shuffle and repeat modes and this class name.
                expander.id = "Audio230339/playlist_712534_617121_230339";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio230339_track_files,
                        R.array.Audio230339_track_titles,
                        R.array.Audio230339_track_descriptions,
                        R.array.Audio230339_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation, the values restored from
            // the bundle above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio230339_track_types,
                        R.array.Audio230339_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The playlist manager is still working, show progress.
            if (Audio230339_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, beginRefresh only sets startProgressWhenReady,
                // and onCreateOptionsMenu starts the spinner later.
                beginRefresh();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            rotation = display.getRotation();
        }

        // Runs after the controls are inflated so their icons and labels get tinted; -1 makes
        // applyTheme read the text colour from the toolbar theme.
        applyTheme(-1);
    }

    @Override // AndromoActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept and forced into the action bar only when showShareAction is set;
        // otherwise it is removed from the inflated menu.
        if (showShareAction) {
            // Find the Share item and prepare it as an action.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Set the menu item artwork after we set showAsAction.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh requested before the
        // menu existed, marked by startProgressWhenReady, is started now that the item can be
        // found.
        if (needRefreshAction) {
            // Find the progress item in the menu and save a reference to it.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                beginRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override // AndromoActivity
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast, whether or not something is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the item is also passed to
            // super.onOptionsItemSelected and its result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes are applied only with a playlist loaded; without one, the item falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first so that refreshList can restore it when
                // PLAYLIST_EXPANDED delivers the new list.
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String label = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service's stop action to the service class; nothing is done if no
                    // service is bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Example: now-playing text "Song" and a current item with a URL give the
                // listening_to string for "Song" followed by a space and the URI. If the service
                // is not prepared, the playlist's current item is formatted by buildNowPlayingText
                // instead.
                String itemText = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Create a simple message to announce what we're listening to.
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        // Text equal to the no_track string is skipped, so the message never
                        // announces that nothing is playing.
                        if (title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            itemText = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            // Add the item's URI to itemText.
                            if (itemText.length() > 0) {
                                itemText += " ";
                            }
                            itemText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemText = buildNowPlayingText(playlist.getCurrentItem());
                }

                StringBuilder builder = new StringBuilder(itemText);
                // Only when no text was found does the message fall back to the label of the theme
                // colour.
                if (builder.length() == 0) {
                    itemText = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        boolean result = super.onOptionsItemSelected(item);

        if (result) {
            return true;
        }
        return false;
    }

    @Override // AndromoActivity
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the radio button for the shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Example: a stored SEQUENTIAL mode checks shuffle_mode_off; any other mode checks
                // shuffle_mode_on.
                int checkItem = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleSubMenu.findItem(checkItem);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the radio button for the repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Unknown repeat modes fall to the default label, which shares the OFF branch.
                switch (repeatMode) {
                    default:
                    case OFF:
                        checkItem = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkItem = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checkedItem = repeatSubMenu.findItem(checkItem);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override // AndromoActivity
    protected void onStart() {
        super.onStart();

        // The player type is read from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so a bind that has not connected yet is not
        // repeated by a second onStart.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is separate from the playback one; its connection sets cacheBound and
        // asks the cache to save.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only if none is registered, and onStop unregisters and nulls
        // all three, so broadcasts reach this screen only between onStart and onStop.
        if (audioServiceReceiver == null) {
            // Set up a BroadcastReceiver to receive playback state changes from AudioService.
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
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Set up a BroadcastReceiver to receive playlist loads or errors.
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the seek bar in case the service connection is already in place.
        updateSeekBar();
    }

    @Override // AndromoActivity
    protected void onResume() {
        super.onResume();
    }

    @Override // AndromoActivity
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and a playback snapshot in the activity preferences each time
        // the screen leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override // AndromoActivity
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, since an
        // expansion here is itself followed by a save to the same file.
        if (playlistExpandable && !Audio230339_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again and gets a fresh
        // onServiceConnected.
        if (serviceBound) {
            unbindService(playbackConnection);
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

        // The cached views are dropped so the next updateSeekBar and setTrackTitle look them up
        // again; until then, position broadcasts are ignored.
        trackTitleView = null;
        seekBar = null;
        // Collapses any running refresh spinner and clears the pending start flag.
        endRefresh();
    }

    @Override // AndromoActivity
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // AndromoActivity
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when a lookup is under way; its absence tells onCreate that
        // no lookup needs resuming.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not refreshed.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override // AndromoActivity
    protected void onUserLeaveHint() {
    }

    @Override // AndromoActivity
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink, cancels any track info lookup and drops references; the services were
        // already unbound in onStop.
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * {@link ServiceConnection} for {@link AudioService}.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service from the binder's reference and marks the connection live before
            // any UI refresh, because updateSeekBar reads audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Update track title info, seekbar, and playpause etc.
            updateSeekBar();
            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            // A service that was already paused before this connection shows the blinking time at
            // once.
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Sync the AudioService player's playlist with our own. The service's playlist may be empty, for
            // example when we first start the app.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without autoplay. A matching one replaces
                // the local instance, so the list shows the service's current index and state. A
                // different non-empty playlist is left alone here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already plays this playlist, use its instance.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // If we have not opened this screen before, start playing.
                if (firstLoad) {
                    // && binds tighter than ||, so track 0 plays when the service is stopped, or
                    // when it is paused on another playlist; a service paused on this playlist
                    // keeps its position.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    firstLoad = false;
                }
            }

            // Set the shuffle and repeat icons. This will also set the right colors.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // As soon as it connects, the cache service is asked to save under this screen's cache
            // file name.
            cacheService.requestSave("Audio230339_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The load task reference is dropped along with the connection.
            loadTask = null;
        }
    };

    @Override // AndromoActivity
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked. EXPANDED triggers a fresh expansion, SAVED
        // reloads a file up to 24 hours old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio230339_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // We allow loading saved playlists up to 24 hours old.
                loadPlaylist(DEFAULT_MAX_AGE);
            }
        }
    }

    @Override // AndromoActivity
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override // AndromoActivity
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Refills the track info view each time the dialog is shown, so values restored after
            // recreation appear. Each section's heading, rule and text are shown together or
            // hidden together, depending on whether its field is non-empty.
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle;
                        // Example: a null or empty title shows the track_has_no_title string
                        // instead.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll is applied after the new description
                                // text is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the lookup for pendingItem each time the progress dialog is prepared. Live
            // streams fetch stream metadata, assets read tags through a file descriptor, and other
            // items read tags from their URI; the listeners and error branches remove dialog 3
            // when done.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null && item.type.isLive()) {
                    // Live stream: fetch the stream metadata unless the last attempt failed for this URI.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener completionListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(completionListener);
                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can cancel the fetch.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        // TrackInfo2.empty() makes showTrackInfo fall back to the item's own
                        // title, with an empty stream section.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else if (item != null) {
                    pendingItem = item;
                    TrackInfoTask.Listener completionListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            // A failed lookup (null) or untagged source (empty info) shows the
                            // item's own title and no tags.
                            boolean hasTags = (info != null && info != TrackInfo2.empty());
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            // Example: tags titled "Tune" with no album give title "Tune" and a
                            // hidden album section; a null result gives the item's own title with
                            // artist, album and year hidden.
                            trackInfoTitle = hasTags ? info.title : item.title;
                            trackInfoAlbum = hasTags ? info.album : null;
                            trackInfoArtist = hasTags ? info.artist : null;
                            trackInfoYear = hasTags ? info.year : null;
                            // The stream section is emptied for non-live items so that statistics
                            // from an earlier stream do not remain visible.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(completionListener);
                        trackInfoTask = assetTask;
                        try {
                            String uriString = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tones" and uri "a.ogg" open "tones/a.ogg"; a null
                            // or empty folder opens "a.ogg" at the asset root.
                            String fileUriString = (folder != null && !"".equals(folder))
                                    ? folder + "/" + uriString : uriString;
                            assetTask.execute(getAssets().openFd(fileUriString));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // progress dialog is removed through the handler, after this prepare
                            // call returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(completionListener);
                        // Non-asset items are read from their URI string on the task's own thread.
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                } else {
                    // No item to get info for.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override // AndromoActivity
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
            // Inflates trackInfoView for this dialog instance, and onPrepareDialog fills it. OK
            // and cancel both clear showingTrackInfo, so the scroll offset is no longer saved and
            // onPrepareDialog stops filling the view.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog(3) builds a fresh one and onPrepareDialog starts a new lookup. With
                // no task running, the cancel leaves the state alone.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                // Other ids are left to the base activity.
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Completion path for live-stream lookups. It clears the pending state at once, then posts
        // the dialog swap to the main-thread handler; the listener may be called from elsewhere,
        // and dialogs must change on that thread.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String infoStr = "";
                    // A null or empty result shows only the item's title; otherwise the song title
                    // is appended and the stream section is built.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        // A status of 0 reads as offline and any other value as online. The
                        // following lines list current against unique listeners, then peak,
                        // maximum and bitrate.
                        infoStr = getString((info.status != 0)
                                ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are set empty so that onPrepareDialog hides those
                    // sections for streams.
                    trackInfoShoutcast = infoStr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll offset restarts at the top for each newly shown result.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // Example: with lastBadHtml null, every non-null URI is new; a null URI is never new, so
        // such a live item skips the fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void savePlaylist() {
        // The intent carries only the file name, so the playlist is handed over through the
        // manager's static slot, which must be set before startService.
        Intent saveIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.action.SAVE",
                null, this, Audio230339_PlaylistManager.class);
        saveIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230339_playlist.json");
        Audio230339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to read Audio230339_playlist.json no older than maxAge milliseconds.
        // The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.action.LOAD",
                null, this, Audio230339_PlaylistManager.class);
        loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230339_playlist.json");
        loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from an expander that carries the id, source,
        // modes and class name. It then sends the four resource array ids to expand from and asks
        // for a save afterwards. The spinner started here stops on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        Intent expandIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230339_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id string is used for the playlist built in onCreate.
        expander.id = "Audio230339/playlist_712534_617121_230339";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio230339_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230339_track_files);
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230339_track_titles);
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230339_track_descriptions);
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230339_track_types);
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230339_playlist.json");
        expandIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        beginRefresh();
    }

    /**
     * Shows the playlist in the list and restores the saved scroll position.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // On first use, the adapter is created with this activity as click and context menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio230339));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row index written by saveListPosition, or 0 when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same first-start rule as onServiceConnected: whichever of the two sees both a playlist
        // and a service first may start track 0, and then clears firstLoad.
        if (firstLoad && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            firstLoad = false;
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track if it plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds a different playlist that does not even match the new one,
                // the service is left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the service's
                    // current item. Example: index 3 holding a different item triggers a search of
                    // the new list, first by item, then by URI; a hit at 5 makes 5 current.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist before the
                // handover, so the swap does not alter what the list reports as playing.
                newPlaylist.playbackState = audioService.getPlaybackState(); // Ensure the playing state is preserved.
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void requestWriteSettingsAndSet(final int toneType, final int position) {
        // Remembers the tone type and position, then explains the request; OK opens the system
        // write-settings page for this package, and onActivityResult resumes with
        // REQUEST_SET_TONE. Cancel, other buttons or dismissal clear the pending pair.
        permissionRequestCode = toneType;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writePermissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writePermissionIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                startActivityForResult(writePermissionIntent, REQUEST_SET_TONE);
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void requestStorageAndSet(int toneType, int position) {
        // The pending pair is stored before the permission check, because both the rationale
        // dialog and the system prompt finish in later callbacks that read it.
        permissionRequestCode = toneType;
        pendingPosition = position;

        // If we have the runtime permission, do the work.
        boolean hasPermission = (ContextCompat.checkSelfPermission(Audio230339.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        // Without storage permission, the pending pair stays set and the method returns; the tone
        // is set later in onRequestPermissionsResult, whose request code is the tone type. With a
        // rationale, the request waits for OK in the confirm dialog.
        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio230339.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio230339.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, toneType);
            }
            return;
        } else {
            // With the permission already held, the tone type maps to its RingtoneManager type and
            // is set now. Example: NOTIFICATION (2) becomes TYPE_NOTIFICATION.
            switch (permissionRequestCode) {
                case RINGTONE:
                    setAsTone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsTone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsTone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        // Reached only on the granted path, so the pair is cleared once the tone was handed on.
        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    @Override // AndromoActivity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the tone types sent by requestStorageAndSet. An empty result
        // array is treated as a denial, other codes go to the base class, and the pending pair is
        // cleared afterwards in every case.
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingPosition = -1;
    }

    @Override // AndromoActivity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page. The result code is not consulted; the permission is
        // checked again directly, and if it is granted the saved pair moves on to the storage
        // step.
        switch (requestCode) {
            case REQUEST_SET_TONE:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingPosition != -1) {
                        requestStorageAndSet(permissionRequestCode, pendingPosition);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on earlier versions this always reports
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Example: with rows 3 to 9 fully visible, listIndex becomes 3; when no row is fully
            // visible the result is -1, which is stored as 0.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    // Also records the playlist's playback state name and current index; commit()
                    // writes synchronously before returning.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void applyTheme(int index) {
        // Save and apply the theme color.
        if (index == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeRes);
                activeColor = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            activeColor = index;
        }

        // The inactive colour equals the active one unless the toolbar theme resolves, in which
        // case ThemeUtils derives it from the active colour.
        inactiveColor = activeColor;
        int inactiveColorThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveColorThemeRes != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, inactiveColorThemeRes);
            inactiveColor = ThemeUtils.getInactiveColor(themeContext, activeColor);
        }

        // Playback buttons and the time and title text take the active colour. The shuffle and
        // repeat indicators start inactive until updateShuffleIcon and updateRepeatIcon recolour
        // them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so the text survives
        // recreation. The view is looked up lazily and cached until onStop or playTrack clears it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        // The total-time view is looked up once and then cached in its field.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        // Cached on first use; the blink timer also toggles this same view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show pause if playing
        isPlaying = isPlaying && isPlayingPlaylist();

        // Update play/pause buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // When both buttons exist, exactly one of them is visible.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button constant;
        // back or outside-touch dismissal goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean isPlayingPlaylist() {
        // False when no service is bound or no playlist exists; otherwise it tells whether this
        // playlist matches the service's. It gates UI updates, broadcast handling and seeking.
        boolean result = (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
        return result;
    }

    private void beginRefresh() {
        // With the refresh item present, its action view is expanded to show progress. Otherwise
        // startProgressWhenReady is set so onCreateOptionsMenu starts it once the item exists.
        boolean saveShowAsAction = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            saveShowAsAction = false;
        }
        // Start the progress later if the menu item isn't available yet.
        startProgressWhenReady = saveShowAsAction;
    }

    private void endRefresh() {
        // Collapses the progress view if the item exists, and cancels any deferred start either
        // way.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private static String getEventName() {
        // Builds "audio_event": "Audio" lowercased, an underscore, then "event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override // AndromoActivity
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container when the base class signals a delayed ad
        // load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private String buildNowPlayingText(AudioItem item) {
        String itemText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                // The tags are artist, album and the item's year field, in that order; a tag
                // counts only if it is non-null and non-empty.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasTags = (hasArtist || hasAlbum || hasGenre);
                // Example: title "Song", artist "A", no album and year "Y" give "Song (A, Y)"; a
                // title without tags stays "Song".
                if (hasTags) {
                    // Build a string containing the tags in the order artist, album, genre, excluding any that are
                    // blank.
                    String tags = title + " (";
                    if (hasArtist) {
                        tags += artist;
                        if (hasAlbum) {
                            tags += ", " + album;
                            if (hasGenre) {
                                tags += ", " + genre;
                            }
                        } else if (hasGenre) {
                            tags += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        tags += album;
                        if (hasGenre) {
                            tags += ", " + genre;
                        }
                    } else if (hasGenre) {
                        tags += genre;
                    }
                    tags += ")";
                    title = tags;
                }

                // Append the item's URI when the item asks for it.
                if (item.hasUrl()) {
                    // An item with a URL gets its URI appended after a space, for example "Song
                    // (A, Y) " followed by the URI.
                    itemText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    itemText = title;
                }
            } else {
                // No title, use the URI.
                title = item.uri;
                // With no title, the URI stands in for it, or an empty string if the URI is also
                // empty.
                boolean hasTitle = (title != null && title.length() > 0);
                if (hasTitle) {
                    itemText = item.uri;
                } else {
                    itemText = "";
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the inner text is
        // empty.
        itemText = getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode    repeat mode.
     * @param message message string to show in toast. Ignored if empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Updates the service, the local playlist and the indicator icon, then stores the mode
        // name under REPEAT_MODE, which getRepeatMode reads first.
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
            showToast(message);
        }
    }

    /**
     * Gets the repeat mode.
     *
     * @return repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            // The stored name wins, and OFF is the default when nothing is stored. valueOf returns
            // a constant or throws, so the fallback chain below runs only when getPrefs returns
            // null.
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Sets the shuffle mode.
     *
     * @param mode    shuffle mode.
     * @param message message string to show in toast. Ignored if empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reshuffles the local playlist at once.
            if (Playlist.ShuffleMode.SHUFFLE == mode) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (Playlist.ShuffleMode.SHUFFLE == mode) {
                // The service playlist is reshuffled only if its order differs from the local one,
                // so a shared instance is not shuffled twice; with no local playlist it is always
                // reshuffled.
                boolean shuffleService = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads first.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Gets the shuffle mode.
     *
     * @return shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // SEQUENTIAL is the default when nothing is stored; the fallback chain below runs only
            // without a preferences object.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file shared by the mode getters and setters, separate from the
        // activity-private preferences that saveListPosition and refreshList use.
        SharedPreferences prefs = getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK
            // shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active colour.
            switch (mode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE only recolours, keeping whatever drawable is shown; every other mode resets
            // to the shuffle drawable in the inactive colour.
            switch (mode) {
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override // View.OnClickListener
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Gives the service this playlist and starts the play action at the playlist's
                // current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as actions and are ignored without a bound
                // service.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service steps back. Otherwise
                // only the local cursor moves and the list is redrawn; nothing is played.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as prev; the local cursor advances with MANUAL as the reason.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new
                // mode.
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
                }
            }

        }
    }

    /**
     * @see PlaylistAdapter.ContextMenuListener#onCreateContextMenu(android.view.ContextMenu, int).
     */
    @Override // PlaylistAdapter.ContextMenuListener
    public void onCreateContextMenu(ContextMenu menu, final int index) {
        // Builds the menu only for a valid index. Each item id is the playlist index and each
        // group id the action, which onContextItemSelected reads back: 6 track info, 1 to 3 tone
        // types, 4 share. The ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only add a ringtone menu item if we have telephony active.
            if (ringtoneEnabled && isTelephonyActive()) {
                MenuItem ringtoneItem = menu.add(RINGTONE,
                        index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                MenuItem ringtoneItem = menu.add(NOTIFICATION,
                        index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                MenuItem ringtoneItem = menu.add(ALARM,
                        index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                MenuItem ringtoneItem = menu.add(4,
                        index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override // PlaylistAdapter.ItemClickListener
    public void onItemClick(int id) {
        // Negative ids are ignored; any other id is played as a playlist index.
        if (id < 0) {
            return;
        }
        playTrack(id);

        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override // AndromoActivity
    public boolean onContextItemSelected(MenuItem menuItem) {
        // handled starts true, so the cases below report the event as consumed even when their own
        // checks do nothing.
        boolean handled = true;
        int itemId = menuItem.getItemId();

        // itemId will be -1 if this is a submenu header.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Tone entries go straight to the storage step when write-settings access is
                // granted, and otherwise ask for that access first; both paths store the type and
                // position for the later callbacks.
                case RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(RINGTONE, itemId);
                        } else {
                            requestWriteSettingsAndSet(RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsAndSet(NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(ALARM, itemId);
                        } else {
                            requestWriteSettingsAndSet(ALARM, itemId);
                        }
                    }
                    break;
                }
                // Shares the selected row's text; an empty text falls back to the theme colour
                // label, as in the options menu share.
                case 4: { // share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String itemText = buildNowPlayingText(shareItem);

                                StringBuilder builder = new StringBuilder(itemText);
                                if (builder.length() == 0) {
                                    itemText = getString(R.string.listening_to, AppColors.getLabel(
                                            this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item for onPrepareDialog and shows the progress dialog, whose
                // preparation starts the lookup.
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            boolean isLiveStream = item.type.isLive();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: // download and play
                // Group 11 downloads and autoplays, group 12 only downloads; only cacheable,
                // non-live items qualify. Without a bound cache service, the request is sent to
                // the service as an intent instead.
                case 12: { // download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            boolean autoplay = (menuItem.getGroupId() == 11);

                            if (cacheService != null) {
                                cacheService.download(item.uri, false, autoplay);
                            } else {
                                // Launch the cache intent.
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", autoplay);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 19: { // delete from cache
                    // Deletion uses the bound cache service when available, otherwise a DELETE
                    // intent carrying the item's URI.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                // The cache service isn't bound. Let the service handle the request.
                                Intent deleteIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                case 14: // play
                case 15: { // set current track
                    // Both play and set-current start playback of the selected index.
                    playTrack(itemId);

                    String eventName = getEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause
                    // Acts only when the selected index is the current track of the playlist the
                    // service is playing; startIndex and autoPlay are reset first.
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: { // rewind
                    // For the current track, seeks to 0 and resets its cached version; for other
                    // tracks only the version is reset, if the cache service is bound. The list is
                    // redrawn whenever something changed.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        boolean isCurrent = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemVersion(playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemVersion(playlist.getUri(itemId), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go to the base activity, which decides whether they were
                    // handled.
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    private String getTypeLabel(int type) {
        String label = null;
        // Only the three RingtoneManager types are valid; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Sets an item as the different types of tones.
     *
     * @param position array offset of the selected item.
     * @param type     {@link RingtoneManager} tone type.
     */
    private void setAsTone(int position, int type) {
        // Make sure we have external storage mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Without mounted external storage, the message names the tone kind through
            // getTypeLabel.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Checks run in order: playlist present, index valid, item not a live stream, telephony
        // for ringtones. The first failure shows a toast and starts nothing.
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                // Make sure the item is not a live stream.
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // A ringtone needs telephony.
                if (!isTelephonyActive() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder and the
                // RingtoneManager type; its results are broadcast to SetRingtoneReceiver.
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                setIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is not playing this screen's playlist,
            // so another screen's playback does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                int type
                        = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                        0);
                // The state extra is parsed with valueOf, so it must be an exact PlaybackState
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play, stops the blink, and
                    // blanks the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear the status text unless it already says there is no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar restarts the once-per-second progress updates and sets the
                        // buttons.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows play and starts the blinking time; progressUpdater stops
                        // reposting by itself.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change redraws the list so the rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, which it is after onStop
                // until updateSeekBar runs.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusStr = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track. A non-empty text while the service is
                // stopped becomes "" unless the title already reads no_track.
                if (statusStr == null || statusStr.length() == 0) {
                    statusStr = getString(R.string.no_track);
                } else {
                    // Once stopped, clear the text unless it already says there is no track.
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                statusStr = "";
                            }
                        }
                    }
                }
                setTrackTitle(statusStr);
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title line.
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Plays the track identified by the given array index.
     *
     * @param id Array index of the track to be played.
     */
    private void playTrack(int id) {
        // Moves the local cursor first, then plays only if the adapter returns an item at that
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        // Dispatch the play Intent only if the adapter returns a valid item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(id) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this playlist with startIndex 0 and autoplay off before the
                // play intent, which carries the index in TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", id);
                startService(playIntent);
                // Clearing the cached title view makes updateSeekBar fetch the now-playing text
                // again.
                trackTitleView = null;

                // If we haven't bound yet, do it now and set the title etc with onServiceConnected. Otherwise,
                // do it directly.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void updateSeekBar() {
        // Looked up again on every call, because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as is.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the track duration, so progress values are positions on the
                    // same scale the service reports.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    // Example: position -1 means unknown and shows 0:00 with progress 0; likewise,
                    // a duration of -1 shows a total of 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    // Starts the once-per-second updater only while actually playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on each call. Only user drags seek, and only while the service plays
                // this playlist, though the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The button state follows the service's playing flag, further filtered by
                // updatePlayPauseButtons.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped; others replace the text of the single reused Toast.
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Gets whether the device has telephony.
     *
     * @return true if there is no telephony manager or the phone type is not none.
     */
    private boolean isTelephonyActive() {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isTelephonyActive = (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isTelephonyActive;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * {@link BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)}.
         *
         * @param context receiver's context.
         * @param intent  received intent.
         */
        @Override // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceWasRunningThisPlaylist is computed before playlist is replaced, because it
            // compares the service's playlist with the old one. It is true if they match or the
            // service has none, and false with no service.
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceWasRunningThisPlaylist = (audioService != null)
                        ? ((audioService.getPlaylist() != null) ? audioService.getPlaylist().matches(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio230339_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    // The stored shuffle and repeat modes override whatever the loaded playlist
                    // carried.
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode; // Preserve settings.
                    playlist.shuffleMode = shuffleMode; // Preserve settings.
                    syncServicePlaylist(playlist);

                    // Display the new playlist.
                    refreshList();

                    // Update the shuffle and repeat icons. This will also set the right color.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back to its
                    // file.
                    savePlaylist();

                    // If the service was playing this playlist, hand it the new one.
                    if (serviceWasRunningThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Ensure the correct blinkTimer state.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a full expansion from resources.
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except there is no save here, since the expand
                // request already asked the manager to save, and the refresh spinner is stopped.
                boolean serviceWasRunningThisPlaylist = (audioService != null)
                        ? ((audioService.getPlaylist() != null) ? audioService.getPlaylist().matches(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio230339_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode; // Preserve settings.
                    playlist.shuffleMode = shuffleMode; // Preserve settings.
                    syncServicePlaylist(playlist);

                    // Display the new playlist.
                    refreshList();

                    // Update the shuffle and repeat icons. This will also set the right color.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If the service was playing this playlist, hand it the new one.
                    if (serviceWasRunningThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                endRefresh();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230339.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner,
                // and loading or saving errors are ignored.
                String errorString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);
                    if (status != null) {
                        switch (status) {
                            default:
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING: {
                                endRefresh();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the service. It reads
     * the owner activity's fields, so owner must be set before execute. It returns whether any
     * entry changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio230339 owner;

        @Override // AsyncTask
        protected Boolean doInBackground(Void... params) {
            boolean needNotify = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // Flagged entries keep their flag only when isCacheEnabled is true and the cached
                // file exists; otherwise the flag is cleared.
                boolean deleteCacheAfterPlaying = CachePreferences.isCacheEnabled();
                boolean autoDownloadNewTracks = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean serviceIsPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty().
                    AudioItem audioService = serviceIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Check every item in the playlist.
                    int size = owner.playlist.size();
                    // The loop also stops as soon as the task is cancelled.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean currentItem = audioItem.matches(audioService);

                            if (owner.cacheService.contains(key)) {
                                CacheItem item = owner.cacheService.getItem(key);

                                // If the item is marked as cached, make sure the file exists.
                                if (item.flagged) {
                                    boolean deleteFile = (deleteCacheAfterPlaying && (owner.cacheService != null
                                            && key != null && key.length() > 0)) ? (new File(owner.cacheService.getFilePath(key)))
                                            .exists() : false;
                                    if (!deleteFile) {
                                        owner.cacheService.setFlag(key, false);
                                        needNotify = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = item.state;
                                // Unless auto-download is on and the entry is QUEUED, entries
                                // marked PLAYING or STREAMING that are not the service's current
                                // item are set to STOPPED. Queued entries start downloading when
                                // cacheable and not live.
                                if (!autoDownloadNewTracks || cacheState != CacheItem.CacheState.QUEUED) {
                                    // Items that are no longer played by the service are stopped.
                                    boolean updateState = (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING);
                                    if (updateState) {
                                        if (!serviceIsPlaying || !currentItem) {
                                            owner.cacheService
                                                    .setStatus(key, CacheItem.CacheState.STOPPED);
                                            needNotify = true;
                                        }
                                    }
                                } else {
                                    // Start the queued download.
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLive()) {
                                            owner.cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                }
                            }

                            // Mirror the service's state on its current item.
                            if (serviceIsPlaying && currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService
                                                .setStatus(key, CacheItem.CacheState.STREAMING);
                                        needNotify = true;
                                    } else {
                                        owner.cacheService
                                                .setStatus(key, CacheItem.CacheState.PLAYING);
                                        needNotify = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService
                                            .setStatus(key, CacheItem.CacheState.PAUSED);
                                    needNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check every item in the playlist.
                    int size = owner.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem != null) {
                            String key = audioItem.uri;

                            if (owner.cacheService.contains(key)) {
                                CacheItem item = owner.cacheService.getItem(key);

                                // If the item is marked as cached, make sure the file exists.
                                if (item.flagged) {
                                    boolean deleteFile = (deleteCacheAfterPlaying && (owner.cacheService != null
                                            && key != null && key.length() > 0)) ? (new File(owner.cacheService.getFilePath(key)))
                                            .exists() : false;
                                    if (!deleteFile) {
                                        owner.cacheService.setFlag(key, false);
                                        needNotify = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return needNotify;
        }

        @Override // AsyncTask
        protected void onCancelled() {
        }

        @Override // AsyncTask
        protected void onPostExecute(Boolean needNotify) {
            // Redraws only when the pass changed something and was not cancelled.
            if (!isCancelled() && needNotify && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
