/*
 * Shows a list of audio tracks with playback controls, driving playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built from
 * array resources or loaded, expanded and saved by Audio230313_PlaylistManager, whose results come
 * back as broadcasts to PlaylistManagerReceiver, while AudioServiceReceiver mirrors playback
 * state, position and title into the controls. Row context menus fetch track metadata behind a
 * waiting dialog or, after write-settings and storage permission steps, start SetRingtoneService.
 * Shuffle and repeat choices persist in SharedPreferences and are pushed to both playlists. What
 * onStart binds and registers, onStop unbinds and unregisters.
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

// Audio list activity.

public class Audio230313 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
// Constants

    private static final int MENU_GROUP_MAIN = 0;
    /**
     * Group ids for row context menu entries. onCreateContextMenu adds items with one of these
     * groups, the row position as the item id and MENU_GROUP_MAIN (0) as the order, and
     * onContextItemSelected switches on the group to choose the action. onContextItemSelected also
     * handles the literal groups 11 to 19, which onCreateContextMenu here does not add.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids for the managed dialogs. Showing DIALOG_WAITING makes onPrepareDialog start a metadata
     * task, and when that task reports back, showTrackInfoDialog removes the waiting dialog and
     * shows DIALOG_TRACK_INFO with the fetched text.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_WAITING = 3;

    /**
     * A value of -1 means no theme has been chosen yet, and onCreate replaces it with
     * AppColors.getDefaultColor. The index later supplies the label that share text falls back to
     * when nothing better is known about the track.
     */
    int themeIndex = -1;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The three ringtone request codes do two jobs: they are the request codes passed to
     * requestPermissions, and they are the selectors that checkStoragePermissionAndSet and
     * onRequestPermissionsResult map to RingtoneManager types. For example, 2 becomes
     * TYPE_NOTIFICATION. ACTIONS_REQUEST marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int ACTIONS_REQUEST = 50;
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;

    /**
     * Together these remember which set-as action and which row a permission prompt or settings
     * screen was opened for, so the action can resume when the result arrives. -1 means nothing is
     * pending, and every result path resets both fields to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Shuffle and repeat modes go to the named preferences file returned by getPrefs. SAVE_INDEX,
     * SAVE_CURRENT_TRACK and SAVE_PLAYER_STATE go to getPreferences(MODE_PRIVATE) instead, which
     * is a separate file tied to this activity, so keys must be read back from the same store they
     * were written to.
     */
    private static final String APP_PREFERENCES = "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity";
    private static final String SAVE_INDEX = "listIndex";
    private static final String SAVE_CURRENT_TRACK = "currentTrack";
    private static final String SAVE_PLAYER_STATE = "playerState";
    private static final String SAVE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SAVE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so that the track info
     * dialog, a pending metadata fetch and the status text survive recreation of the activity, for
     * example after rotation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_STATUS_TEXT = "StatusText";


    /**
     * Kept so that showToast reuses one Toast and replaces its text, which makes quick successive
     * messages overwrite each other instead of queuing.
     */
    private Toast toast = null;

    /**
     * Both colors are replaced by applyThemeColors from onCreate, and again from
     * onToolbarSwatchReady. updateShuffleIcon and updateRepeatIcon use activeColor for an enabled
     * mode and inactiveColor for a disabled one.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarColor;
    /**
     * Set to true only when onCreate gets no saved state. refreshPlaylistView and
     * onServiceConnected each check it once both the playlist and the service exist, possibly
     * start track 0, and then clear it, so automatic playback happens at most once per fresh
     * launch.
     */
    private boolean initialLoad;
    private boolean retainingInstance;

    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives.
     * onStart checks both so it doesn't bind twice while a bind is still in progress, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which set-as and share entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them. With shareAllowed false, the share entry is not added
     * and the MENU_GROUP_SHARE case does nothing.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;

    /**
     * True when the track resources describe a playlist that Audio230313_PlaylistManager can
     * expand. Only then is the playlist loaded from and saved to its JSON file, re-checked in
     * onRestart, and shown with a refresh menu item.
     */
    private boolean playlistExpandable;
    private boolean shareInMenu = false;

    /**
     * Flipped on each blinker tick so that the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item. refreshSpinning
     * records a spinner request that arrived before the menu item existed, so onCreateOptionsMenu
     * can replay it. Both values are saved across recreation.
     */
    private boolean refreshNeeded;
    private boolean refreshSpinning;


    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
    private static boolean autoStartEnabled = true;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates it, here the main
     * thread that constructs the activity. Runnables posted from metadata callbacks and error
     * paths therefore touch dialogs and views on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved in the Bundle and compared with
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    // Menus.
    private MenuItem refreshMenuItem;

    // Playlist and track management.
    private Playlist playlist;

    // Listener for AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // Listener for SetRingtoneService.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Listener for the playlist manager.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Asynchronous task to synchronize the cache folder with the playlist.
    private CacheSyncTask cacheSyncTask;

    // UI elements.
    private ImageButton playButton;
    /**
     * Views are found lazily and cached. onStop nulls trackTitleView and seekBar so that they are
     * looked up again, and refreshSeekBar re-finds the seek bar on every call.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Track info (metadata) dialog.
    private View trackInfoView;
    /**
     * Content of the track info dialog. showTrackInfoDialog fills these fields, onPrepareDialog
     * copies them into the views, and they are saved and restored so that a recreated dialog shows
     * the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose metadata is being fetched. It is non-null from the menu selection until
     * showTrackInfoDialog or a cancel clears it, and it is saved in the Bundle so that a recreated
     * activity loads its playlist without an age limit.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask metadataTask;
    /**
     * Set to an asset's URI when opening that asset fails. For live streams, onPrepareDialog
     * compares the item URI with this value through isNewErrorHtml and, when they are equal, skips
     * the network fetch. The field is volatile because task callbacks may read it off the main
     * thread.
     */
    volatile String lastErrorHtml;

    // Keep track of orientation/rotation changes.
    private static final int UNDEFINED_ROTATION = -1;
    /**
     * Holds the display rotation read in onCreate, or UNDEFINED_ROTATION until then.
     */
    private int displayRotation = UNDEFINED_ROTATION;

    /**
     * Filled by cacheConnection once AudioCacheService is bound. The context-menu download cases
     * use audioCacheService directly when it is set and fall back to starting the service with an
     * intent when it isn't.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    private LoadTask loadTask;


    // Methods and classes for AndromoActivity

    @Override
    protected void setContentView() {
        // Inflates the layout that holds the music_controls stub, the recycler, the seek bar and
        // the ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230313_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared static checker with the "material" key.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 means no toolbar color, so the controls keep their background. The text
        // color is always passed on to applyThemeColors, where -1 means the colors come from the
        // toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons, set up the
     * recycler, restore saved state, and then either build the playlist from resources or start a
     * load through the playlist manager. The order matters because restored flags such as
     * wasShowingTrackInfo and refreshSpinning feed the load step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230313_activity_title);

        // Get music controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub exists only on the first inflate, because inflation replaces it in the
        // hierarchy. With setInflatedId(View.NO_ID), the inflated root keeps whatever id its own
        // layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();

            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Prepare buttons.
        if (playButton == null) {
            // Buttons are looked up only when the fields are still null. Every control uses this
            // activity as its listener, and onClick tells them apart by view id.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
        // Prepare recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler's size doesn't depend on how many rows the adapter has, so adapter changes
        // don't trigger a full re-layout of the recycler itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppColors.getDefaultColor(this);
        }

        // Restore saved values.
        boolean wasShowingTrackInfo = false;
        // Besides the dialog flag, a saved pending metadata item also counts as showing track
        // info. Either one makes the later playlist load use a maximum age of 0 instead of 24
        // hours.
        if (savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            wasShowingTrackInfo = showingTrackInfo;

            lastErrorHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);

            pendingTrackInfoItem =
                    savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            // Metadata text.
            trackInfoTitle = savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            // Scroll position.
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);

            // Status text.
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            // setTrackTitle also stores the value back into statusText, so restoring the text this
            // way keeps the two in step.
            if (statusText != null) {
                setTrackTitle(statusText);
            }


            // If refresh spinner was running, resume it.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Other menu items that may have changed.
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // Check whether to expand playlist.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load or expand playlist.
        initialLoad = (savedInstanceState == null);
        // If the playlist manager is already loading or expanding, for example after a rotation
        // mid-load, no new request is sent. Its broadcast will deliver the playlist, and only the
        // expandable flag and the spinner are brought up to date.
        if (!Audio230313_PlaylistManager.isLoadingOrExpanding(this)) {

            // Playlist load/expand is NOT already in progress.
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio230313_track_types,
                    R.array.Audio230313_track_files);
            if (playlistExpandable) {

                // Playlist is expandable so refresh menu item will be visible.
                refreshNeeded = true;

                // If the metadata dialog is being shown, load the playlist regardless of age.
                // Otherwise, only load it if it is less than 24 hours old.
                boolean saveDataIfExpanding = wasShowingTrackInfo;
                // 24 * 60 * 60 * 1000 evaluates to 86,400,000 ms, which fits easily in int range
                // before being widened to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 24 hours.
                if (saveDataIfExpanding) {
                    maxAgeMillis = 0;
                }
                // The LOAD request runs in Audio230313_PlaylistManager. A success arrives as
                // PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver call
                // expandPlaylist.
                loadPlaylistService(maxAgeMillis);
            } else {

                // Playlist is fixed, so it is built from resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist builds its expander with the same id string, so a playlist from
                // either path carries the same identity.
                playlistExpander.id = "Audio230313" + "/" + "playlist_712534_617121_230313";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
                        this,
                        R.array.Audio230313_track_files,
                        R.array.Audio230313_track_titles,
                        R.array.Audio230313_track_descriptions,
                        R.array.Audio230313_track_types);

                // Override PlaylistInfo values.
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Stored shuffle and repeat choices win over whatever the resources imply.
                resourceExpander.shuffleMode = getSavedPlaylistMode();
                resourceExpander.repeatMode = getSavedRepeatMode();

                // Use same class name as PlaylistManager.
                resourceExpander.className = getClass().getName();

                // This path builds the playlist synchronously, so refreshPlaylistView can attach
                // an adapter right away without waiting for a broadcast.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {

            // Playlist is being loaded or expanded.

            // Check whether playlist can be expanded from now on.
            if (savedInstanceState == null) {
                // The chained assignment sets refreshNeeded and playlistExpandable to the same
                // result. It runs only on a fresh launch, because a recreated activity already
                // restored both values from its Bundle.
                refreshNeeded =
                        playlistExpandable =
                                Playlist.isExpandable(this,
                                        R.array.Audio230313_track_types,
                                        R.array.Audio230313_track_files);
            }

            if (Audio230313_PlaylistManager.isExpanding(this)) {

                // Playlist is being expanded.
                // Restore refresh spinner, which might have changed.
                startRefreshSpinner();
            }

        }

        // Enable hardware volume keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad, if needed.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set initial active and inactive colors.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show "Share" menu item.
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show or hide refresh menu item.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {

            // Don't show spinner.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with the already-filled menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set shuffle menu item.
        MenuItem shuffleMenuItem;
        // Runs before each display of the menu, so the checked shuffle and repeat entries always
        // follow the stored preferences, even after a toolbar button changed them.
        Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem selectedShuffleModeItem =
                        shuffleSubMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (selectedShuffleModeItem != null) {
                    selectedShuffleModeItem.setChecked(true);
                }
            }
        }

        // Set repeat menu item.
        MenuItem repeatMenuItem;
        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int submenuId = R.id.repeat_mode_off;
                // OFF and any other value check repeat_mode_off, ONE_TRACK checks
                // repeat_mode_single, and ALL_TRACKS checks repeat_mode_all.
                switch (repeatMode) {
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedRepeatModeItem =
                        repeatSubMenu.findItem(submenuId);
                if (selectedRepeatModeItem != null) {
                    selectedRepeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:

                // Refresh playlist.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat changes from the menu need a playlist. Without one the item counts as
                // unhandled and goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share text is built from three sources in order. First comes the service's
                // now-playing text, unless it is the no_track placeholder, with the current item's
                // URI appended after a space. Next comes buildListeningText for this playlist's
                // current item. Last comes the theme label.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildListeningText(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppColors.getLabel(this, themeIndex));
                }
                intent =
                        new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // The mode is stored and applied, but handled stays false, so the superclass's
                // onOptionsItemSelected also sees the item and its result is returned.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop intent targets the bound service's own class with the action string
                    // that service reports.
                    intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items return exactly the superclass's result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is written on every pause so that refreshPlaylistView can restore it
        // later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Only one permission is ever requested, so the first grant result decides. The request code
     * picks the ringtone type: 1 is ringtone, 2 is notification and 3 is alarm. The pending fields
     * are cleared afterwards on every path, including the superclass case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingTrackIndex was stored by checkStoragePermissionAndSet before the
                    // permission request, so it names the row the user chose.
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Managed dialogs are created once per id and cached until removeDialog. onPrepareDialog runs
     * before every showDialog, so content and side effects such as starting a fetch belong there
     * rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Ignore changes to scroll position.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clearing showingTrackInfo on OK or cancel stops
                                // onSaveInstanceState from saving the dialog and stops
                                // onPrepareDialog from refilling it.
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_WAITING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling stops the task, drops the pending item and removes the cached
                        // dialog, so a later track-info request recreates it and starts a fresh
                        // fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_WAITING);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The views are refilled only while showingTrackInfo is set. Each optional section
                // below shows its heading, divider and text together when its field is non-empty
                // and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title falls back to the track_has_no_title string, so
                        // the title row always shows something.
                        String titleString =
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        titleText.setText(titleString);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // showTrackInfoDialog sets artist, album and year to empty strings, so after a
                    // fetch these three sections are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // This section carries the stream status and listener text that
                    // showTrackInfoDialog builds. It is empty, and therefore hidden, when no track
                    // info was returned.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    } else {

                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                // By posting the runnable, the view will have been laid out by the
                                // time the action is performed.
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Each showing of the waiting dialog starts one fetch for pendingTrackInfoItem. Live
            // streams use StreamMetadataTask, assets use AssetInfoTask on an AssetFileDescriptor,
            // and other items use FileInfoTask with the URI. Every path ends in
            // showTrackInfoDialog, which clears the task and swaps the dialogs.
            case DIALOG_WAITING:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    boolean isLiveStream = item.type.isLive();
                    if (isLiveStream) {
                        // A live stream whose URI equals lastErrorHtml skips the network request
                        // and shows the dialog with TrackInfo2.empty().
                        boolean isNewError = isNewErrorHtml(item.uri);
                        if (isNewError) {
                            pendingTrackInfoItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                // This callback gets info for live streams.
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfoDialog(item, trackInfo);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            // The task is stored so that the cancel listener and onDestroy can
                            // cancel it.
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            // This callback gets info from local files.
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                showTrackInfoDialog(item, trackInfo);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {

                                // Access assets via the current playlist.
                                String path = item.uri;
                                // Assets are addressed relative to the playlist folder. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3",
                                // while a null or empty folder opens the URI as it is.
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }

                                // AssetManager.openFd throws an IOException when the asset can't
                                // be opened as a file descriptor, for instance when it is stored
                                // compressed, and that leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    // The failure path clears the task state and then, through a
                                    // post, removes the waiting dialog, records the URI in
                                    // lastErrorHtml and shows the info dialog. Posting defers the
                                    // dialog swap until this preparation has returned.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAITING);
                                            lastErrorHtml = item.uri;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the waiting dialog is re-shown after
                    // recreation without one, the dialog just removes itself on the next main-loop
                    // pass.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAITING);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu, and the group id picks the
        // action. An id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            // Selecting track info only records the item and shows the waiting dialog. The fetch
            // itself starts in onPrepareDialog.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_WAITING);
                    }
                }
                return true;
            case MENU_GROUP_RINGTONE:
                // Set-as requests go through two gates. Without write-settings access the system
                // screen is requested first and onActivityResult resumes; with it, the storage
                // permission is checked next. The request code passed along, 1 here, later selects
                // TYPE_RINGTONE.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteSettingsAndSet(ALARM_PERMISSION_REQUEST, index);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // buildListeningText wraps even an empty description in the
                            // listening_to string.
                            String message = buildListeningText(audioItem);

                            // Use theme name if we haven't figured out anything better.
                            if (message.length() == 0) {
                                message =
                                        getString(R.string.listening_to,
                                                AppColors.getLabel(this, themeIndex));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download and play applies only to cacheable items that aren't live. A bound cache
            // service is called directly; otherwise AudioCacheService is started with the DOWNLOAD
            // action, the item URI and AUTOPLAY true.
            case 11:
                // Download and play.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same as case 11 without playback: the intent path sends AUTOPLAY false, and the
            // direct call returns at once.
            case 12:
                // Download without playing.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                            return true;
                        }
                        intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    }
                }
                return true;
            case 13:
                // Cancel download.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause this track.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // Stop this track.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // When the service plays this playlist, playback seeks to 0. With a bound cache
            // service, the row's cache version is reset to 0 in either branch. The adapter is
            // refreshed only when one of these happened.
            case 18:
                // Restart this track.
                if (audioService != null && playlist != null) {
                    boolean okToContinue = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemVersion(playlist.getUri(index), 0);
                        }
                        okToContinue = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemVersion(playlist.getUri(index), 0);
                        okToContinue = true;
                    }
                    if (okToContinue) {

                        // Refresh views so that any icon changes take effect immediately.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete cached file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save values.
        if (pendingTrackInfoItem != null) {
            // A pending item is saved only while a fetch is running. onCreate treats its presence
            // as a sign that the dialog was open.
            savedInstanceState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(SAVE_LAST_BAD_HTML, lastErrorHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is absent, and onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds AudioService with a START intent, binds AudioCacheService, and registers the three
     * receivers. Binding is asynchronous, so audioService may still be null when refreshSeekBar
     * runs at the end and disables the seek bar; onServiceConnected calls refreshSeekBar again.
     * After a restart, audioService keeps its old value, because onStop doesn't null it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Check whether to switch players.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                            null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start and stop pair stays balanced.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable playlist re-checks the manager's saved status. EXPANDED runs
        // a full expansion again, and SAVED reloads the file with the 86,400,000 ms (24 hour) age
        // limit.
        if (playlistExpandable) {
            AdManager.refresh();

            // Check whether we need to expand saved playlist.
            PlaylistStatus status =
                    Audio230313_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                // Just go ahead and expand playlist again.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                // Load playlist from disk.
                long maxAgeMillis = 1000 * 60 * 60 * 24; // 24 hours.

                loadPlaylistService(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save changes to playlist.
        if (playlistExpandable && !Audio230313_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Stop any tasks that are still running.
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread. onPostExecute then doesn't run,
            // and onCancelled here does nothing.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Forget UI items that we can retrieve with findViewById.
        trackTitleView = null;
        seekBar = null;

        // Stop refresh spinner.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stops the pause blinker and cancels any metadata fetch, so neither can touch views after
        // destruction.
        blinker.stop();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    //
    // ItemClickListener and ContextMenuListener methods.
    //

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for a row that is no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // The track info entry and header title need a non-null item. The ringtone entry also
        // needs hasTelephony, while the notification and alarm entries need only their flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, MENU_GROUP_MAIN,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, MENU_GROUP_MAIN,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION, position, MENU_GROUP_MAIN,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, position, MENU_GROUP_MAIN,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, MENU_GROUP_MAIN,
                        R.string.audio_context_menu_share);
            }
        }
    }

    //
    // OnClickListener methods.
    //

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent = null;
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // The play button hands the service this playlist and the playlist's current
                // index, or 0 when there is no playlist. PLAYER_TYPE is sent as 0, matching the
                // bind intent in onStart.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise they only move this playlist's current position and redraw the rows,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    // Move highlighted row to previous position.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {

                    // Move highlighted row to next position.
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                int messageId;
                String message;
                // The toggle reads the stored mode, not the playlist's, and the toast reports the
                // new state: sequential becomes shuffle with the shuffle-on message, and anything
                // else becomes sequential.
                if (getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    messageId = R.string.audio_shuffle_is_on;
                    message = getString(messageId);
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    messageId = R.string.audio_shuffle_is_off;
                    message = getString(messageId);
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                int messageId;
                String message;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Repeat cycles through three modes: OFF becomes ONE_TRACK, ONE_TRACK becomes
                // ALL_TRACKS, and ALL_TRACKS becomes OFF, each with its own toast.
                switch (repeatMode) {
                    case OFF:
                        messageId = R.string.repeating_current_song;
                        message = getString(messageId);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        messageId = R.string.repeating_all_songs;
                        message = getString(messageId);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        messageId = R.string.repeat_is_off;
                        message = getString(messageId);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //
    // End of OnClickListener methods.
    //

    final class CacheSyncTask extends AsyncTask {
        /**
         * owner must be assigned before execute, because doInBackground reads owner.playlist and
         * the services straight away.
         */
        Audio230313 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Runs on the UI thread with the Boolean from doInBackground. The rows are redrawn
            // only when the task wasn't cancelled and something changed.
            boolean changed = (Boolean)result;

            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread, reading the owner's fields and calling service methods from
            // there. The loops check isCancelled between items so that onStop can stop them early.
            boolean updated = false;
            if (owner.playlist != null && owner.audioCacheService != null) {

                // Cache enabled decides whether played files may stay flagged, and auto-download
                // decides whether queued entries restart.
                boolean keepPlayedFiles = CachePreferences.isCacheEnabled();
                boolean startInProgress = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {

                    // Track currently-selected track per playlist status.
                    boolean isCurrentPlaylist =
                            owner.playlist.matches(owner.audioService.getPlaylist());
                    // AudioItem.empty() is used when this playlist is not the service's, so no row
                    // matches as the current item.
                    AudioItem audioItem = isCurrentPlaylist ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {

                        // If keep played files/streams preference changes, keep list of updated
                        // files/streams in the cache consistent with it.
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {

                            String url = item.uri;
                            boolean currentItem = item.matches(audioItem);
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cacheItem =
                                        owner.audioCacheService.getItem(url);
                                // A flagged entry stays flagged only when caching is on and its
                                // file exists on disk; otherwise the flag is cleared.
                                if (cacheItem.flagged) {
                                    boolean keepFile =
                                            keepPlayedFiles && isCachedFileOf(owner, url);
                                    if (!keepFile) {
                                        owner.audioCacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries restart only when auto-download is on and the
                                // item is cacheable and not live. Entries marked PLAYING or
                                // STREAMING that aren't the service's current item of this
                                // playlist are set to STOPPED.
                                if (startInProgress && status == CacheItem.CacheState.QUEUED) {
                                    // Restart queued download.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !currentItem)) {
                                    // Stop entries that are no longer active.
                                    owner.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item's cache state follows the service: a playing stream
                            // becomes STREAMING, other playing items become PLAYING, and a paused
                            // item becomes PAUSED. For example, the current live stream skips the
                            // STOPPED branch above and is marked STREAMING here.
                            if (isCurrentPlaylist && currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the flag cleanup runs.
                    int n = owner.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.contains(url) &&
                                    owner.audioCacheService.getItem(url).flagged &&
                                    !(keepPlayedFiles && isCachedFileOf(owner, url))) {
                                owner.audioCacheService.setFlag(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {

                // No point in continuing.
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }
            // The result is boxed, and onPostExecute unboxes it to decide whether to redraw.
            return new Boolean(updated);
        }

    }

    //
    // SetRingtoneReceiver inner class.
    //

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both registered ringtone actions are recognized here, and neither changes the
            // screen.
            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    //
    // End of SetRingtoneReceiver inner class.
    //

    //
    // PlaylistManagerReceiver inner class.
    //

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // playIndex0 is computed before the playlist field is replaced. It is true when the
            // service has no playlist or holds one that matches the current one, and it stays
            // false without a service, so the audioService calls below can't run on null.
            boolean playIndex0 = false;
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    playIndex0 = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                }

                // Get loaded or imported playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist loadedPlaylist =
                        Audio230313_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes override the ones in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save changes to playlist.
                    savePlaylistToFile();

                    if (playIndex0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();
                    // When the service is already paused on this playlist, the time display starts
                    // blinking at once.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinker();
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that didn't succeed falls back to expanding the playlist from the track
                // resources.
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    playIndex0 = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist);
                }

                // Get loaded or imported playlist.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();

                Playlist loadedPlaylist =
                        Audio230313_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playIndex0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                        intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a name that isn't a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //
    // End of PlaylistManagerReceiver inner class.
    //

    //
    // AudioCacheServiceReceiver inner class.
    //

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    //
    // End of AudioCacheServiceReceiver inner class.
    //

    //
    // AudioServiceReceiver inner class.
    //

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback broadcasts are ignored unless the service plays this playlist, so controls
            // for another playlist stay untouched.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String audioStateName =
                        intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                // Preparing shows the title, the pause button and 0:00. Stopped resets the seek
                // bar and shows play. Playing refreshes the seek bar, which restarts the
                // one-second updater. Paused shows play and starts blinking. Every state also
                // redraws the rows.
                switch (AudioService.PlaybackState.valueOf(audioStateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinker();

                        // Clear status text unless it says there is no track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }

                // Update UI.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    // A missing SEEK_POSITION extra counts as position 0.
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter.format(position);
                    setCurrentTime(positionString);
                }

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. While stopped, any other text
                // is blanked unless the current status already says there is no track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Clear the text while stopped, unless the status says there is no track.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    //
    // End of AudioServiceReceiver inner class.
    //

    //
    // Audio service connection
    //

    private ServiceConnection audioConnection = new ServiceConnection() {

        // The UI catches up with the service on connect. If the service already holds a non-empty
        // playlist that matches this one, the activity adopts the service's object so both share
        // index and modes. Otherwise this playlist is handed to the service. Either way startIndex
        // is 0 and autoplay is off.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // When the service already holds a non-empty matching playlist, both sides share one
            // object, so index and mode changes seen in the UI are the service's own.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Catch up with state of service.
            refreshSeekBar();

            // Check whether playback is paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // Catch up with state of playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playing track 0.
                if (initialLoad) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // Icons follow the stored modes, not the service's.
            updateShuffleIcon(getSavedPlaylistMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    //
    // Cache service connection
    //

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The registry is saved under the activity's cache file name as soon as the cache
            // service is bound.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // Save cached file registry right away.
            audioCacheService.requestSave("Audio230313_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    //
    // End of cache service connection
    //

    private boolean isPlayingThisPlaylist() {
        // True only when audioService and playlist are both non-null and the service's playlist
        // matches this one.
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            playingThisPlaylist = playlist.matches(audioService.getPlaylist());
        }
        return playingThisPlaylist;
    }

    private boolean canWriteSettings() {
        // From API 23, changing system sound settings needs WRITE_SETTINGS, which only the user
        // can grant on the system screen opened by requestWriteSettingsAndSet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {

            // We are assuming we can write settings before SDK 23.
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
        // false, which hides the ringtone entry and makes startSetRingtoneService refuse the
        // ringtone type.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isCachedFileOf(Audio230313 owner, String url) {
        // The short-circuit order means getFilePath is called only with a bound service and a
        // non-empty URL.
        return owner.audioCacheService != null && url != null && url.length() > 0 &&
                new File(owner.audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Stores the request as pending and then takes one of three paths. With permission already
     * granted, the set-as runs now and the pending fields are cleared. When a rationale should be
     * shown, a confirm dialog asks first. Otherwise the permission is requested directly.
     * ringtoneType doubles as the request code, so onRequestPermissionsResult knows which type to
     * set.
     */
    private void checkStoragePermissionAndSet(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio230313.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Request code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
            // Other values do nothing.
            switch (ringtoneType) {
                case RINGTONE_PERMISSION_REQUEST:
                    startSetRingtoneService(index,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    startSetRingtoneService(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    startSetRingtoneService(index,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks first, then opens the system write-settings screen for this app's package with
     * ACTIONS_REQUEST. onActivityResult resumes from the pending fields. Declining or cancelling
     * clears them.
     */
    private void requestWriteSettingsAndSet(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                startActivityForResult(intent, ACTIONS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code isn't consulted. canWriteSettings is asked again, and if access is now
        // granted the pending request moves on to the storage check.
        if (requestCode == ACTIONS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Clear pending ring tone type.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always yields "audio_event": "Audio" lower-cased is "audio", and "_event" is appended.
     */
    private static String getEventName() {
        String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * With -1, the active color comes from the toolbar theme when that attribute resolves (style 0
     * means it didn't, and the old value stays). The inactive color starts equal to the active one
     * and is then derived from the theme. Transport buttons and times use the active color, and
     * the shuffle and repeat indicators use the inactive one until their update methods recolor
     * them by mode.
     */
    private void applyThemeColors(int customActiveColor) {
        // Active color may have been passed in, or may already have a valid value.
        if (customActiveColor == -1) {

            // Set colors based on toolbar theme.
            int style = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (style != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, style));
            }
        } else {

            // Use passed-in color.
            activeColor = customActiveColor;
        }

        // Set inactive color equal to active color.
        inactiveColor = activeColor;

        // Set inactive color based on toolbar theme.
        int style = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, style), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView currentText = (TextView)findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                // Update SeekBar position.
                if (seekBar != null) {

                    // Update thumb position and current position text.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // If audio is currently playing, update every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the title plus a parenthesized list of the artist, album and year that are present,
     * and then the URI when the item has one. For example, title "T", artist "A", no album and
     * year "Y" give "T (A, Y)". Without a title only the URI is used. The result is always wrapped
     * in listening_to, even when empty.
     */
    private String buildListeningText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String infoText = "";
            String s = audioItem.title;
            if (s != null && s.length() > 0) {
                infoText += s;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;
                if (artistPresent || albumPresent || yearPresent) {
                    infoText += " (";
                    if (artistPresent) {
                        infoText += artist;
                        if (albumPresent) {
                            infoText += ", " + album;
                        }
                        if (yearPresent) {
                            infoText += ", " + year;
                        }
                    } else {
                        // We know either album or year is present.
                        if (albumPresent) {
                            infoText += album;
                            if (yearPresent) {
                                infoText += ", " + year;
                            }
                        } else {
                            // We know only year is present.
                            if (yearPresent) {
                                infoText += year;
                            }
                        }
                    }
                    infoText += ")";
                }
                if (audioItem.hasUrl()) {
                    if (infoText.length() > 0) {
                        infoText += " ";
                    }
                    infoText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    infoText = audioItem.uri;
                }
            }
            shareText = infoText;
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * May be called from a task callback, so the task fields are cleared at once and all dialog
     * work is posted to the main thread. For example, item title "Radio" with song title "Tune"
     * becomes "Radio", two line separators, then "Tune". The status line reads online when
     * trackInfo.status isn't 0.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {

        // All done with task, even if canceled.
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING);
                    String metadata = "";
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");

                        String titleString = trackInfo.getSongTitle();
                        if (titleString.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + titleString;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int resId = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        metadata =
                                getString(resId) + nl +
                                        getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewErrorHtml(String url) {
        // A null lastErrorHtml makes any non-null URL count as new, and a null URL never does.
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Requests a load of the JSON playlist file no older than maxAgeMillis. The result returns as
     * a broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.action.LOAD",
                null,
                this,
                Audio230313_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230313_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    // Hand the newly loaded playlist to the audio service, keeping the current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // By the time this runs from the receiver, the playlist field already points at
        // newPlaylist. If the service holds a playlist that matches rejects, the method returns
        // early and the service keeps its own. Otherwise the current index carries over. It comes
        // from the service's playlist while that index still points at the service's current item.
        // If not, the item is looked up in the new playlist, first as an item and then by URL. A
        // result of -1 leaves the new playlist's current index untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: index 3 whose item still equals the playing item stays 3. If that
                    // item now sits at 5 in the new list, indexOf returns 5 and 5 becomes
                    // current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when the service already holds this
                // activity's playlist, so the rows can show it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the early return above didn't happen, including when the service
            // had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = inactiveColor;
            // SEQUENTIAL and any unlisted value reset the plain shuffle drawable and use the
            // inactive color. SHUFFLE keeps the drawable and uses the active color.
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = activeColor;
            // OFF shows the plain repeat icon in the inactive color, ONE_TRACK shows the
            // repeat-one icon, and ALL_TRACKS shows the plain icon. The last two end in the active
            // color from the final setColorFilter.
            switch (repeatMode) {
                default:
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Seeds the manager with an expander-built playlist that carries the id, stored modes and
     * class name, then sends EXPAND with the four resource array ids and asks for a save
     * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230313_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio230313" + "/" + "playlist_712534_617121_230313";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getSavedPlaylistMode();
        playlistExpander.repeatMode = getSavedRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio230313_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230313_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230313_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230313_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230313_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230313_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter; later calls swap the playlist into the existing one.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio230313));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Set current position, but don't bother to play.
            int currentPosition = settings.getInt(SAVE_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }

        // Load track 0 and start playing, if we are not already playing.
        if (initialLoad && playlist != null && audioService != null) {
            boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(0);
            }
            initialLoad = false;
        }
    }

    private void refreshSeekBar() {

        // Re-finding the seek bar on each call picks up a new view after onStop cleared the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist. Its maximum is
            // the duration, and a duration of -1 shows 0:00 as the total.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this playlist. The time
                // text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new android.widget.SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                if (fromUser && audioService != null) {

                                    // Go to the new position.
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    // Set the current time position text.
                                    String elapsed = TimeFormatter.format(progress);
                                    setCurrentTime(elapsed);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar arg0) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar arg0) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The playlist travels through the manager's static setLoadedPlaylist slot, not the intent, so
     * it must be set there for SAVE to have something to write.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230313.PlaylistManager.action.SAVE",
                null,
                this,
                Audio230313_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230313_playlist.json");
        Audio230313_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * setCurrentIndex runs before the item lookup, and the item comes from the adapter at the same
     * position. Without an item or a service, nothing is sent. If not bound, the play intent is
     * also used to bind. trackTitleView is cleared so the title is looked up again.
     */
    private void playTrackAt(int position) {

        // Go to the current position, saving this as the new index.
        if (playlist != null) {
            // The current index is set before the item is looked up, so even without a service the
            // highlighted row moves.
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(position);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // If the service isn't bound yet, the same play intent is used to bind, and
            // onServiceConnected then catches the seek bar up.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {

                // Update the user interface.
                refreshSeekBar();
            }
        }
    }

    /**
     * Each tick flips the current-time text between visible and invisible. Without that view, a
     * tick does nothing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The time text is forced visible when blinking stops.
     */
    private void stopBlinker() {
        // Needs both the blinker and the time view. Without the view, the blinker keeps running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the title view can't be found.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String positionString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionString);
        }
    }

    private void setTotalTime(String durationString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationString);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped. The shared Toast is created once and reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this playlist and play otherwise, so exactly one of
        // the two is visible when both views exist.
        boolean thisPlaylist= isPlaying && isPlayingThisPlaylist();

        // Update Play button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set repeat mode, update indicator, and persist selection in shared prefs.
     *
     * @param newRepeatMode The new mode to set.
     * @param toastMessage The message to display in a Toast, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {

        // Tell audio service.
        if (audioService != null) {
            // The new mode goes to the service, then the playlist, then the icon, and is finally
            // written with commit, which saves synchronously so that getSavedRepeatMode reads it
            // back at once.
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Update indicator.
        updateRepeatIcon(newRepeatMode);

        // Persist setting.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SAVE_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        // Display toast last so it is most obvious.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveButtonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, positiveButtonListener).
                setNegativeButton(android.R.string.cancel, positiveButtonListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * External storage must be mounted, the index must be valid and the item not live, and
     * ringtones also need telephony. Each failure shows its own toast. On success,
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void startSetRingtoneService(int i, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (item != null) {

                    if (item.type.isLive()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }

                    }
                } else {
                    String message =
                            getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int ringtoneType) {
        int resId;
        // Every caller in this class passes TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any
        // other value throws.
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * Get shared preferences for this class.
     * @return SharedPreferences
     */
    private SharedPreferences getPrefs() {
        Context context = this;
        String prefsString = APP_PREFERENCES;
        // This named file can be reached from any context of the app, unlike getPreferences, which
        // is tied to this activity.
        SharedPreferences prefs = context.getSharedPreferences(prefsString, Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Example: a call from onCreate finds no menu item and only sets refreshSpinning to true.
     * onCreateOptionsMenu then calls again, expands the action view, and the flag goes back to
     * false.
     */
    private void startRefreshSpinner() {
        boolean willStartSpinner;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            willStartSpinner = false;
        } else {
            willStartSpinner = true;
        }
        refreshSpinning = willStartSpinner;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // refreshSpinning is cleared even without a menu item, so a stopped spinner isn't
            // replayed later.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Get the PlaylistMode.
     * First, look for the last selected PlaylistMode in application preferences.
     * If that doesn't work, check the playlist.
     * If that doesn't work, check service.
     * If that doesn't work, PlaylistMode.SEQUENTIAL.
     * @return Current PlaylistMode.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Look there first.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // A missing key reads as SEQUENTIAL. A stored name that isn't a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException.
            String savedMode =
                    settings.getString(SAVE_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Look there first.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            // A missing key reads as OFF. A stored name that isn't a RepeatMode constant makes
            // valueOf throw.
            String savedMode =
                    settings.getString(SAVE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedMode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Set PlaylistMode, update indicator, and persist selection in shared prefs.
     *
     * @param newPlaylistMode The new mode to set.
     * @param toastMessage The message to display in a Toast, if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newPlaylistMode, String toastMessage) {

        // Switching to shuffle reshuffles this playlist at once. The service's playlist is
        // reshuffled only when it isn't already in this playlist's order, so one shuffle isn't
        // undone by another.
        if (playlist != null) {
            playlist.shuffleMode = newPlaylistMode;

            // If we are starting shuffled, need to shuffle now.
            if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Tell audio service.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newPlaylistMode;

            // If we are starting shuffled and servicePlaylist is NOT equivalent to this
            // playlist, shuffle it.
            if (newPlaylistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator.
        updateShuffleIcon(newPlaylistMode);

        // Persist setting.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SAVE_PLAYLIST_MODE, newPlaylistMode.name());
                editor.commit();
            }
        }

        // Display toast last so it is most obvious.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0. With a playlist, its playback state name and current index are
            // written alongside.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(SAVE_INDEX, index);
                    if (playlist != null) {
                        editor.putString(SAVE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


}
