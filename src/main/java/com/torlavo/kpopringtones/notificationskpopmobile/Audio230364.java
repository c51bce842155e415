/*
 * Runs a screen that lists audio tracks, drives a bound playback service and lets the user set a
 * track as ringtone, notification or alarm sound. onCreate gets the list either by building it
 * straight from four resource arrays or by asking Audio230364_PlaylistManager to load, expand and
 * save it. In the second case PlaylistManagerReceiver picks up the result from the manager's
 * static current playlist, stores it in the playlist field and hands it to the player through
 * syncServicePlaylist. onStart binds the player and cache services and registers three receivers,
 * and onStop undoes all of it, so the service fields hold live references mainly between those two
 * calls. Track details come through two managed dialogs that background tasks fill in. Ringtone
 * requests pass through a write-settings step, then a storage-permission step, before
 * SetRingtoneService is started. Shuffle and repeat modes are kept in shared preferences and
 * copied into both the local playlist and the service's playlist.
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
 * The activity is its own click, row-click and context-menu listener: refreshPlaylistView passes
 * it three times to the PlaylistAdapter constructor, and onCreate sets it on every control button,
 * so all user input ends up in onClick, onItemClick, onCreateContextMenu or onContextItemSelected.
 */
public class Audio230364 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog. The loader id shows an indeterminate progress dialog
     * while onPrepareDialog starts a task, and that task's callback replaces it with the info
     * dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADER = 3;

    /**
     * Each request code is both the runtime-permission request code and the value held in
     * permissionRequestCode, so requestStoragePermission and onRequestPermissionsResult can map it
     * back to a RingtoneManager type (1 ringtone, 2 notification, 3 alarm).
     */
    private static final int SET_RINGTONE_PERMISSION = 1;
    private static final int SET_NOTIFICATION_PERMISSION = 2;
    private static final int SET_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it before continuing to the storage step.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * onContextItemSelected chooses the action from a menu item's group id, while the item id
     * carries the playlist position of the row that was long-pressed.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PREFETCH = 11;
    private static final int MENU_GROUP_PREFETCH_SILENTLY = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_LIST = 15;
    private static final int MENU_GROUP_PLAY_LIST_PAUSE = 16;
    private static final int MENU_GROUP_PLAY_LIST_STOP = 17;
    private static final int MENU_GROUP_PLAY_LIST_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Extra carrying the playlist position in the play intents that playTrack and onClick send to
     * the service.
     */
    private static final String TRACK_INDEX = "com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE";
    private static final String ACTION_AUDIO_START = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START";

    /**
     * Broadcast actions and extras that AudioServiceReceiver handles. onStart registers them
     * together under CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR";
    private static final String EXTRA_STATE = "com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE";

    /**
     * Actions this activity starts on the playlist manager, followed by the replies that
     * PlaylistManagerReceiver handles. LOADED and EXPANDED make the activity read the manager's
     * static current playlist, and NOT_LOADED leads to an expansion.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230364.PlaylistManager.broadcast.ERROR";
    /**
     * Extras for playlist manager intents: the target file name, the maximum age allowed for a
     * load, the four resource array ids used for expansion, the save-after-expanding flag, and the
     * status string of an error broadcast, which is parsed as PlaylistStatus.
     */
    private static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

    /**
     * Extras sent to SetRingtoneService by startSetRingtone, followed by the two result actions
     * that SetRingtoneReceiver is registered for.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR";
    private static final String RINGTONE_AUDIO_ITEM = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_AUDIO_FOLDER = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Cache service actions, used only when no cache binding is present: the prefetch and delete
     * menu cases otherwise call the bound service directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY";

    /**
     * Separate preferences file that holds the shuffle and repeat mode names. The getSaved methods
     * read it, and setPlaylistMode and setRepeatMode write it with commit.
     */
    private static final String AUDIO_PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity";
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * These three keys are written to the activity's own getPreferences file, not to
     * AUDIO_PREFS_NAME. savePlaybackState writes them, and refreshPlaylistView reads back only the
     * list index, to restore the scroll position.
     */
    private static final String PREFS_KEY_LIST_INDEX = "listIndex";
    private static final String PREFS_KEY_PLAYER_STATE = "playerState";
    private static final String PREFS_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate when the activity is
     * recreated.
     */
    private static final String SAVED_TRACK_TITLE = "StatusText";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_REFRESH_ACTION_EXISTS = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * The cache service is asked to save under the first name as soon as it binds. The second name
     * is the playlist file used for every load, expand and save request.
     */
    private static final String CACHE_FILENAME = "Audio230364_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio230364_playlist.json";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This one-day age is passed to loadPlaylist on a normal
     * start and from onRestart.
     */
    private static final long MILLISECS_PER_DAY = 24L * 60 * 60 * 1000L;

    /**
     * Set as the id of every playlist built in this class through PlaylistExpander, in both
     * expandPlaylist and the resource branch of onCreate.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio230364/playlist_712534_617121_230364";

    /**
     * Text for the track info dialog. fillStreamTrackInfo or the file and asset callback fill it,
     * onPrepareDialog reads it, and it survives recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog can fill its children and
     * onSaveInstanceState can read the scroll position.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Item whose details are loading. onSaveInstanceState stores it as a parcelable, and onCreate
     * treats a restored non-null value as an open info dialog when it chooses the playlist load
     * age.
     */
    AudioItem pendingItem;
    /**
     * Running info task. Cancelling the loader dialog and onDestroy both cancel it with
     * interruption allowed.
     */
    TrackInfoTask pendingLoader;
    /**
     * Volatile, so a value written on another thread is seen here. A live item whose uri equals it
     * skips the metadata fetch in onPrepareDialog and gets empty info instead; the value is kept
     * across recreation.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not chosen yet. onCreate fills it once, and it is passed to AppColors.getLabel for
     * the fallback share text.
     */
    int sourceIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that it can
     * be saved and restored. The Stopped handling compares it with the no_track string.
     */
    private String statusText;
    private int toolbarSwatchColor;
    /**
     * refreshNeeded keeps the refresh menu item. refreshItem is that item once the menu exists,
     * and progressPending remembers a progress request made before it existed.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean shareInMenu = false;
    /**
     * Flipped on every blinker tick to alternate the visibility of the elapsed-time view.
     */
    private boolean blinkState = false;
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation. The first of playerConnection and refreshPlaylistView that
     * finds both a playlist and a service may start track 0, then clears the flag.
     */
    private boolean initialLoad;
    /**
     * playerBound is set by the connection callback. bindRequested marks a bind already in
     * progress so that onStart and playTrack do not bind twice; onStop resets both after
     * unbinding.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private boolean retainingConfig;
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread.
     * showTrackInfo and the loader error paths use it for dialog and toast work.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;
    /**
     * -1 in both means no ringtone request is pending. Together they carry the requested type and
     * row through the write-settings screen and the permission dialogs, and every end of that
     * chain resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list shown on screen. playerConnection may replace it with the service's own instance
     * when the two match, so that both share one current index and playback state.
     */
    private Playlist playlist;
    private LoadTask loadWatcher;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each flag controls both whether onCreateContextMenu adds the matching item and whether
     * onContextItemSelected acts on it.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;

    /**
     * With canShare false the per-row share item is not added to the context menu. The single
     * Toast reused by showToast is created lazily.
     */
    private boolean canShare = false;
    private Toast toast = null;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private static boolean defaultEnabled = true;

    /**
     * On connect it takes the service object from the binder's reference, refreshes the controls
     * and reconciles the two playlists before applying the first-start rule.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose reference holds an AudioService; anything
            // else fails here with a ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;
            updatePlayerUi();
            // A service that is already paused gets the same blinking elapsed time that the Paused
            // broadcast would start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist boundPlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it is given this list with startIndex 0 and
                // autoplay off. Nothing starts yet.
                if (boundPlaylist == null || boundPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the lists match, the activity adopts the service's instance and shows
                    // it in the adapter, so rows reflect what is really playing. When they do not
                    // match, neither side is changed and isCurrentPlaylistActive stays false.
                    if (playlist.matches(boundPlaylist)) {
                        playlist = boundPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(boundPlaylist);
                        }
                    }
                }
                // First start only. The first track is played at most once, when the service is
                // stopped or paused on a different list, and the flag is cleared, so a reconnect
                // or refreshPlaylistView does not start it again.
                if (initialLoad) {
                    // Example: the service is paused on this same list, so matches is true and
                    // nothing is restarted and the paused position is kept. If it is stopped,
                    // track 0 plays.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.matches(boundPlaylist))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Runs even without a playlist, since the indicators are drawn from the saved
            // preferences.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once bound, the cache service is asked straight away to save its state under
            // CACHE_FILENAME.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestSave(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadWatcher = null;
        }
    };

    /**
     * Each tick shows or hides the elapsed-time view in turn, so the time blinks while playback is
     * paused. stopBlinking forces the view visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Toggle.
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, then posts itself again one
     * second later only while the service is still playing, so the loop ends once playback stops.
     * A position of -1 shows 0:00, and the seek bar clamps the -1 to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // List of parent class names, read from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230364_activity_title);
    }

    /**
     * Builds the string "audio_event" by lower-casing "Audio" and adding the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the options menu has not been
     * created yet, the request is stored in progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending even when no item exists, so that a later menu creation does not
     * start the progress again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The blinker may stop while the view is invisible, so the view is forced visible afterwards.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again if needed, because onStop clears the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Returns true when no TelephonyManager is returned or when the phone type is anything other
     * than PHONE_TYPE_NONE. It hides the ringtone menu item and blocks ringtone setting on devices
     * without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the service's list matches the one shown here. Playback broadcasts, seeking, the
     * pause button and the prev/next routing all depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Checks for a file at the cache service's path for this uri. Without a bound cache service,
     * or for a null or empty uri, it returns false.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri is never new. A non-null uri counts as new whenever it differs from lastBadHtml,
     * including when lastBadHtml is null.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key falls back to OFF, and a stored name that is not an enum constant makes
     * valueOf throw. The playlist, service and OFF fallbacks below apply only when
     * getAudioPreferences returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences current = getAudioPreferences();
        if (current != null) {
            String text = current.getString(PREFS_KEY_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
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
     * Same lookup as getSavedRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String text = prefs.getString(PREFS_KEY_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The empty body replaces the superclass handling, so nothing extra runs when the user leaves
     * the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A color of -1 means no swatch, so the controls bar keeps its background. The icon colors are
     * still worked out from the status bar color either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int statusBarColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout myLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (myLayout != null) {
                myLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(statusBarColor);
    }

    /**
     * With -1 the base color comes from the text color of the toolbar theme, and if that theme
     * does not resolve the previous defaultIconColor stays. activeIconColor is then derived from
     * it through ThemeUtils.getInactiveColor, and the shuffle and repeat indicators use that color
     * while their mode is off.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context activityContext = ThemeUtils.getThemedContext(this, themeId);
                defaultIconColor = ThemeUtils.getTextColor(activityContext);
            }
        } else {
            defaultIconColor = color;
        }
        activeIconColor = defaultIconColor;
        int activeThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (activeThemeId != 0) {
            Context activeContext = ThemeUtils.getThemedContext(this, activeThemeId);
            activeIconColor = ThemeUtils.getInactiveColor(activeContext, defaultIconColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(defaultIconColor);
        }
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(defaultIconColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(defaultIconColor);
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view leaves the text unchanged without an
     * error.
     */
    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * statusText is updated even when no view is found, so the title can still be saved and
     * restored. onStop clears the cached view, which forces a new lookup here.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The pause button shows only when asked for and when the service is playing this list. In
     * every other case the play button shows, so a service busy with another list leaves this
     * screen on Play.
     */
    private void updatePlayPauseButtons(boolean switchToPause) {
        if (switchToPause && isCurrentPlaylistActive()) {
            switchToPause = true;
        } else {
            switchToPause = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (switchToPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (switchToPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the list's current index, then reads the row item from the adapter. With both an item
     * and a service it hands the list to the service and starts the play intent. With no connected
     * service only the current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra(TRACK_INDEX, position);
            startService(playIntent);
            // updatePlayerUi reloads the title from getNowPlayingText only while this cached view
            // is null, so clearing it makes the new track's title appear.
            trackTitleView = null;
            // When no binding exists yet, the same play intent is used to bind. The connection
            // callback then refreshes the controls instead of the else branch below.
            if (!playerBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * The seek bar is enabled only while the service plays this list. Once prepared, its range is
     * the duration and its progress the position, and both times are shown, with -1 from the
     * service shown as 0:00. While playing, the once-a-second progressUpdater loop is started.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String formatted;
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        formatted = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        formatted = "0:00";
                    }
                    setCurrentTimeText(formatted);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        formatted = TimeFormatter.format(duration);
                    } else {
                        formatted = "0:00";
                    }
                    setTotalTimeText(formatted);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each call. A drag seeks the service only
                // while this list is active, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isCurrentPlaylistActive()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                    }
                                }
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled when the service is not connected or is playing another list.
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service and starts from the list's current index, or 0
            // without a list. Nothing happens while the service is not connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent strIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    strIntent.putExtra(TRACK_INDEX, position);
                    strIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(strIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, it is asked to move. Otherwise only the
                // local current index steps back and the rows are redrawn, so the highlight moves
                // without any playback.
                if (isCurrentPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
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
                if (isCurrentPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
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
                // Toggles between SEQUENTIAL and SHUFFLE according to the saved mode, not the
                // playlist field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * SHUFFLE is drawn in defaultIconColor and every other mode in activeIconColor, the inactive
     * shade from applyToolbarColors. The SHUFFLE case keeps the drawable already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF uses the inactive shade. ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the
     * plain repeat icon, both in defaultIconColor, which the last color filter leaves in place.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reuses a single Toast, so quick taps replace the message instead of queuing one toast per
     * tap. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * Sets the mode on the local list and on the service's list, shuffling each when SHUFFLE is
     * chosen. The service's list is shuffled only if its order differs from the local one.
     * Example: after playerConnection adopted the service's instance, both are the same object,
     * hasSameOrder is true, and the list is shuffled only once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist boundPlaylist = null;
        if (audioService != null) {
            boundPlaylist = audioService.getPlaylist();
        }
        if (boundPlaylist != null) {
            boundPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean diffOrder = true;
                if (playlist != null) {
                    diffOrder = !boundPlaylist.hasSameOrder(playlist);
                }
                if (diffOrder) {
                    boundPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString(PREFS_KEY_PLAYLIST_MODE,
                                    shuffleMode.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local list, redraws the indicator and stores the name
     * with a synchronous commit before the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences current = getAudioPreferences();
        if (current != null) {
            SharedPreferences.Editor editPrefs = current.edit();
            if (editPrefs != null) {
                editPrefs.putString(PREFS_KEY_REPEAT_MODE,
                                    repeatMode.name());
                editPrefs.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds a playlist with this id, the current modes and the class name, and stores it as the
     * manager's current playlist. The manager is then asked to expand from the four resource
     * arrays and save to PLAYLIST_FILENAME. Refresh progress runs until an EXPANDED broadcast or
     * an ERROR_EXPANDING error stops it.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(ACTION_PLAYLIST_EXPAND,
                null, getApplicationContext(), Audio230364_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = PLAYLIST_STORAGE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Playlist fromPlaylist = expander.build();
        Audio230364_PlaylistManager.setCurrentPlaylist(fromPlaylist);

        loadIntent.putExtra(
                EXTRA_FILES_RES_ID,
                R.array.Audio230364_track_files);
        loadIntent.putExtra(
                EXTRA_TITLES_RES_ID,
                R.array.Audio230364_track_titles);
        loadIntent.putExtra(
                EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio230364_track_descriptions);
        loadIntent.putExtra(
                EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio230364_track_types);

        String targetName = PLAYLIST_FILENAME;
        loadIntent.putExtra(EXTRA_FILENAME, targetName);
        loadIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(loadIntent);
        startRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(ACTION_PLAYLIST_LOAD,
                null, this, Audio230364_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(loadIntent);
    }

    /**
     * The manager saves its static current playlist, so that playlist is set to this one before
     * the service starts.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(ACTION_PLAYLIST_SAVE,
                null, this, Audio230364_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio230364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist, then scrolls to the
     * row that savePlaybackState stored. The first-start playback rule mirrors the one in
     * playerConnection, so whichever runs first with both a list and a service applies it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio230364);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Reads the activity's own preferences file, where savePlaybackState keeps the list index,
        // not the audio preferences file.
        SharedPreferences current = getPreferences(Context.MODE_PRIVATE);
        if (current != null) {
            int listIndex = current.getInt(PREFS_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (initialLoad && playlist != null && audioService != null) {
            Playlist boundPlaylist = audioService.getPlaylist();
            boolean playlistChanged = !playlist.matches(boundPlaylist);
            // Plays when the service is stopped, or when it is paused on a different list.
            // initialLoad is cleared either way.
            boolean startPlayback = (audioService.isStopped() ||
                                     (audioService.isPaused() && playlistChanged));
            if (startPlayback) {
                playTrack(0);
            }
            initialLoad = false;
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1, no row fully visible) saved as 0,
     * and also the list's playback state name and current index. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences current = getPreferences(Context.MODE_PRIVATE);
            if (current != null) {
                SharedPreferences.Editor editPrefs = current.edit();
                if (editPrefs != null) {
                    editPrefs.putInt(PREFS_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editPrefs.putString(PREFS_KEY_PLAYER_STATE,
                                playlist.playbackState.name());
                        editPrefs.putInt(PREFS_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editPrefs.commit();
                }
            }
        }
    }

    // Passes the new playlist to the service, keeping the current track position where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no list on the service, the new list is simply handed over. If the service's list
        // is not equal to the field playlist and does not match the new list, the method returns
        // and the service keeps its own list. Callers set the field to newPlaylist first.
        if (audioService != null && newPlaylist != null) {
            Playlist boundPlaylist = audioService.getPlaylist();
            if (boundPlaylist != null) {
                Playlist.prepare();
                if (!boundPlaylist.isEqualTo(playlist)) {
                    if (!boundPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int boundIndex = boundPlaylist.getCurrentIndex();
                    // When the service's index no longer points at the item it is playing, that
                    // item is searched for in the new list, first as an item and then by uri.
                    // Example: the service plays X, which the new list holds at 5, so the index
                    // becomes 5 and playback and highlight stay on X.
                    if (boundIndex == -1 || !AudioItem.areSame(boundPlaylist.getItem(boundIndex),
                            audioService.getCurrentItem())) {
                        AudioItem boundItem = audioService.getCurrentItem();
                        if (boundItem != null) {
                            boundIndex = newPlaylist.indexOf(boundItem);
                            if (boundIndex == -1) {
                                boundIndex = newPlaylist.indexOfUri(boundItem.uri);
                            }
                        } else {
                            boundIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(boundIndex)) {
                        newPlaylist.setCurrentIndex(boundIndex);
                    }
                }
                // The service's playback state is copied so the adapter rows show whether the
                // current track is playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service's list matches this one, so a service busy with
     * another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateValue = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws on a null or unknown state string.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows Play. A real title is blanked; example:
                    // statusText "Song" becomes "", while the no_track text is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows Play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing and paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The position extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Empty text becomes the no_track string. While stopped with a real title showing,
                // the text is blanked to match the Stopped handling.
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // A non-null error message replaces the track title.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // track0Changed is true only when the service is connected and either has no list
                // or matches the current list from before the swap. It then gets the new list as
                // well, and being false when the service is null keeps the audioService calls
                // below safe.
                boolean track0Changed = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    track0Changed = false;
                }
                // The modes are read from preferences and applied to the new list, so it follows
                // the saved choices rather than those it was built with.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio230364_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back through the manager after it has been
                    // installed.
                    savePlaylistToFile();
                    if (track0Changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    // If the service is paused on this list, the time starts blinking as it does
                    // on connect.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved list, so the list is rebuilt from resources, which also saves
                // it.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same installation as for a loaded list, without the save step, since
                // expandPlaylist asked the manager to save after expanding.
                boolean track0Changed = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    track0Changed = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio230364_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (track0Changed) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status string is parsed with valueOf. Only ERROR_EXPANDING acts here, by
                // stopping the refresh progress.
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the list off the main thread and brings the cache service's entries in line with the
     * player. doInBackground reads activity without a null check, so that field must be set before
     * execute. It returns whether any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio230364 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // removeStale comes from the cache-enabled preference, and preloadQueued from the
                // auto-download preference.
                boolean removeStale = CachePreferences.isCacheEnabled();
                boolean preloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in, so no row
                    // counts as the playing one.
                    AudioItem currentItem = isPlaylistActive
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.matches(currentItem);
                            if (activity.cacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A flagged entry keeps its flag only while the cache is enabled
                                // and its file exists; otherwise the flag is cleared. Example:
                                // flagged, cache enabled, file missing, so the flag is cleared.
                                if (cacheItem.flagged && !(removeStale && activity.hasCachedFile(itemUri))) {
                                    activity.cacheService.setFlag(itemUri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries are downloaded, skipping
                                // items that are not cacheable or are live. An entry marked
                                // PLAYING or STREAMING that is not the current item is set to
                                // STOPPED.
                                if (preloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistActive || !isPlayingItem)) {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current item's cache state follows the player state.
                            if (isPlaylistActive && isPlayingItem) {
                                // The current entry gets STREAMING or PLAYING while playing and
                                // PAUSED while paused. In any other player state the loop moves on
                                // and leaves the entry unchanged.
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(itemUri, playerState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player connection only the flags are reconciled, by the same rule
                    // as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.contains(itemUri)
                                    && activity.cacheService.getItem(itemUri).flagged
                                    && !(removeStale && activity.hasCachedFile(itemUri))) {
                                activity.cacheService.setFlag(itemUri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // The result is boxed because the task's types are raw Objects; onPostExecute casts it
            // back.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object isChangedValue) {
            // The cast unboxes the result. Rows are redrawn only when something changed, the task
            // was not cancelled and the list view exists.
            Boolean cacheChangedValue = (Boolean) isChangedValue;
            if (!isCancelled() && cacheChangedValue && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230364_activity_title);

        // Inflates the controls layout into the stub. NO_ID leaves the inflated root with the id
        // from its own layout instead of the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's size does not depend on its content, and the layout manager makes it a
        // vertical list.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the value as not yet chosen; it is filled once from AppColors.getDefaultColor.
        if (sourceIndex == -1) {
            sourceIndex = AppColors.getDefaultColor(this);
        }

        // Restored state can say the info dialog was showing or still loading. In that case the
        // playlist load below uses a max age of 0 instead of one day.
        boolean trackInfoShowing = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_TRACK_TITLE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(SAVED_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(SAVED_REFRESH_ACTION_EXISTS);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        // Only a fresh creation may start track 0 automatically; a recreation never does.
        initialLoad = true;
        if (savedInstanceState != null) {
            initialLoad = false;
        }

        // When the manager is idle, the resources decide. An expandable list is loaded from file
        // with the refresh item enabled. Otherwise the list is built straight from the four
        // resource arrays and shown at once, without involving the manager.
        if (!Audio230364_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230364_track_types,
                    R.array.Audio230364_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoShowing) {
                    maxAge = MILLISECS_PER_DAY;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio230364_track_files,
                        R.array.Audio230364_track_titles,
                        R.array.Audio230364_track_descriptions,
                        R.array.Audio230364_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Wait for a playlist broadcast.
            if (savedInstanceState == null) {
                // The manager is already working, so the list will arrive by broadcast. Only a
                // fresh start recomputes expandable, a recreation keeps the restored flag, and an
                // expansion in progress shows refresh progress.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio230364_track_types,
                        R.array.Audio230364_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean expanding = Audio230364_PlaylistManager.isExpanding(this);
            if (expanding) {
                startRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon colors from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Each item's id is the row position, so onContextItemSelected can find the row again. The
     * info item is added only for rows that have an item, and the ringtone item only on devices
     * with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canSetNotification) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes to the superclass. Any case in the switch that breaks without acting still
     * reaches the return true at the end, so only unknown groups are passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId == MENU_GROUP_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        // Stores the item and shows the loader. Its onPrepareDialog pass picks and
                        // starts the right info task.
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADER);
                    }
                }
                return true;
            }
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (canSetRingtone) {
                        // Write-settings access is checked first. Either path ends in
                        // requestStoragePermission and then startSetRingtone for this row,
                        // possibly after a trip through the system settings screen.
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, itemId);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION, itemId);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_PERMISSION, itemId);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text is built from the row's item, with the app label
                                // as fallback when it comes back empty.
                                String defaultMessage = buildNowPlayingText(audioItem);
                                if (defaultMessage.length() == 0) {
                                    defaultMessage = getString(R.string.listening_to,
                                            AppColors.getLabel(this, sourceIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, defaultMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Prefetch only accepts cacheable items that are not live. A bound cache service
                // downloads directly; otherwise a download intent with autoplay true starts the
                // service. The silent variant below differs only in sending false.
                case MENU_GROUP_PREFETCH:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_PREFETCH_SILENTLY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_LIST:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case MENU_GROUP_PLAY_LIST_PAUSE:
                    // Pause and stop act only when the service plays this list and the row is
                    // playable. startIndex and autoplay are reset before the intent is sent.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case MENU_GROUP_PLAY_LIST_STOP:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                case MENU_GROUP_PLAY_LIST_RESTART:
                    // On the active list with a playable row, playback seeks to 0 and the cached
                    // item's version resets. On any other list only the version resets, and only
                    // when the cache is bound. The rows are redrawn after either change.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemVersion(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemVersion(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_CACHED_FILE:
                    // Deletion goes to the bound cache service, or through a delete intent when no
                    // binding exists.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Intent deleteIntent = new Intent(ACTION_CACHE_DELETE,
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * For a null info or the TrackInfo2.empty() instance (compared by reference), only the item
     * title is used and no stream section appears. Otherwise the title gets two line breaks and
     * the song title, e.g. "Radio", blank line, "Track", and the stream section lists status,
     * listeners, peak, maximum and bitrate, one per line.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, TrackInfo2 info) {
        String infoString;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Any non-zero status shows the online text; 0 shows offline.
            infoString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
            infoString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
            infoString += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
            infoString += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
            infoString += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            infoString = "";
        }
        trackInfoShoutcast = infoString;
        // Stream items have no artist, album or year, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending fields at once, then posts the dialog work to the main thread, since a
     * task listener may call it. The loader is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        pendingLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADER);
                    fillStreamTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Example: title "Song", artist "Band", album "Live" gives "Song (Band, Live)". An item with a
     * url then gets a space and its uri added. With no title, the uri alone is used. The result is
     * always formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String resultText = "";
        if (item != null) {
            String titleText = item.title;
            if (titleText != null && titleText.length() > 0) {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artistText;
                        if (hasAlbum) {
                            titleText += ", ";
                            titleText += albumText;
                        }
                        if (hasYear) {
                            titleText += ", ";
                            titleText += yearText;
                        }
                    } else if (hasAlbum) {
                        titleText += albumText;
                        if (hasYear) {
                            titleText += ", ";
                            titleText += yearText;
                        }
                    } else if (hasYear) {
                        titleText += yearText;
                    }
                    titleText += ")";
                }
                if (item.hasUrl()) {
                    resultText = (titleText.length() > 0 ? titleText + " " : titleText) + item.uri;
                } else {
                    resultText = titleText;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    resultText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, resultText);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView; OK and cancel both clear
     * showingTrackInfo. Cancelling the loader cancels the task and removes the dialog, so the next
     * showDialog rebuilds it and onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                int layoutId = R.layout.audio_track_info;
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(layoutId, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            case DIALOG_TRACK_INFO_LOADER:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingLoader != null) {
                            pendingLoader.cancel(true);
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADER);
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

    /**
     * Stops the blinker, cancels any info task and drops the service reference. Unbinding and
     * receivers are handled in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Binds to the player and the cache once per start and registers the three receivers; onStop
     * undoes both.
     * bindRequested stops a second bind while one is pending, including one from playTrack.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent(ACTION_AUDIO_START, null,
                    this, AudioService.class);
            playerIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with no start action. Its connection asks it to save right
        // away.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and clears the field, so each one is registered once per start.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls from whatever service reference is already held; a new binding
        // refreshes them again on connect.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio230364_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // The cache sync task is cancelled with interruption allowed, so it stops between items
        // through its isCancelled checks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset only together with playerBound, once the player has actually been
        // bound and is now unbound.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next updates look them up again. Refresh progress stops,
        // which also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Only expandable lists are refreshed on return. An EXPANDED status leads to another
     * expansion, SAVED to a load with a one-day limit, and any other status to nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio230364_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item stays in the toolbar only when shareInMenu is set; otherwise it is
        // removed from the inflated menu.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. Progress requested before the
        // menu existed is replayed now that the item can be found.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * finished marks an item handled here. The two shuffle cases leave it false, so the superclass
     * also sees those items and its result decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean finished = false;
        int id = item.getItemId();
        Playlist.ShuffleMode setShuffleMode = null;
        Playlist.RepeatMode setRepeatMode = null;
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                finished = true;
                break;
            case R.id.refresh:
                // The scroll position and current track are saved before the list is rebuilt from
                // resources.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                finished = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat choices act only when a playlist exists; otherwise the superclass is
                // asked.
                if (playlist != null) {
                    setRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(setRepeatMode, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(setRepeatMode, null);
                    finished = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(setRepeatMode, null);
                    finished = true;
                }
                break;
            case R.id.share:
                String shareMessage = "";
                // A prepared service supplies its now-playing text (unless it is empty or
                // no_track) and then the current item's uri after a space. Without one, the local
                // current item goes through buildNowPlayingText, and an empty result falls back to
                // the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String defaultMessage = audioService.getNowPlayingText();
                    if (defaultMessage != null && defaultMessage.length() > 0 &&
                            !defaultMessage.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, defaultMessage);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppColors.getLabel(this, sourceIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                finished = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(setShuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(setShuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                finished = true;
                break;
            default:
                break;
        }
        if (!finished) {
            if (!super.onOptionsItemSelected(item)) {
                return false; // menu command was not handled
            }
        }
        return true; // menu command was handled
    }

    /**
     * Before API 23 write access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons use the same listener, which tells them apart by the button id. The cancel
     * listener handles back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
            final DialogInterface.OnClickListener okListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the pending type and row, then OK opens the system write-settings screen for this
     * package. Cancel, any other button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                    break;
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Whether access was granted is read from canWriteSettings, not from resultCode. If granted
     * with a request pending, the chain moves on to the storage step; if not, the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * If storage access is missing, a rationale dialog comes first when the platform asks for one;
     * otherwise the request goes out at once. Either way the result comes back to
     * onRequestPermissionsResult under the same code with the pending fields still set. If access
     * is already granted, the ringtone is started now and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int index) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio230364.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission already granted.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION:
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_PERMISSION:
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_PERMISSION:
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The row comes from pendingTrackIndex, set earlier. A cancelled request gives empty
        // arrays and nothing starts, and the pending fields are cleared on every path.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION:
                // If request is cancelled, the result arrays will be empty.
                if ((grantResults.length > 0)
                        && (grantResults[0]
                                == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0]
                                == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0]
                                == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Any type other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String toastText = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                toastText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                toastText = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                toastText = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return toastText;
    }

    /**
     * Needs mounted external storage, a valid row and an item. Live streams are refused for every
     * type, and ringtones only on devices without telephony. Each failure shows a toast and starts
     * nothing. Otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        boolean isStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
        if (isStorageAvailable) {
            boolean isReady = true;
            AudioItem item = null;
            String message = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String toastText = getTypeLabel(ringtoneType);
                        toastText = getString(R.string.unable_to_set_live_stream, toastText);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        isReady = false;
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            message = getString(
                                    R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            isReady = false;
                        }
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    isReady = false;
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                isReady = false;
            }
            if (isReady) {
                Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                ringtoneService.putExtra(RINGTONE_AUDIO_ITEM, item);
                ringtoneService.putExtra(RINGTONE_AUDIO_FOLDER, playlist.folder);
                ringtoneService.putExtra(RINGTONE_TYPE, ringtoneType);
                startService(ringtoneService);
            }
        } else {
            String toastText = getTypeLabel(ringtoneType);
            toastText = getString(R.string.unable_to_set_no_external_storage, toastText);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Each section's heading, line and text are shown only when its field has text and are
        // hidden otherwise. An empty title shows track_has_no_title instead.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String t = trackInfoTitle;
                        if (t == null || t.length() == 0) {
                            t = getString(R.string.track_has_no_title);
                        }
                        text.setText(t);
                    }
                    View titleView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    titleView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    titleView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    titleView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; trackInfoScrollY is 0 for fresh info and the saved offset
                                // after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        case DIALOG_TRACK_INFO_LOADER:
            // The final local copy lets the callbacks use the item after the pending fields have
            // been cleared.
            final AudioItem pendingAudioItem = pendingItem;
            if (pendingAudioItem != null) {
                // A live item whose uri equals lastBadHtml gets empty info at once. Any other live
                // item fetches stream metadata in a task whose listener calls showTrackInfo.
                if (pendingAudioItem.type.isLive()) {
                    if (isNewBadHtml(pendingAudioItem.uri)) {
                        pendingItem = pendingAudioItem;
                        TrackInfoTask.Listener readyCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(pendingAudioItem, trackInfo);
                            }
                        };
                        StreamMetadataTask loader = new StreamMetadataTask(readyCallback);
                        pendingLoader = loader;
                        loader.execute(pendingAudioItem.uri);
                    } else {
                        showTrackInfo(pendingAudioItem, TrackInfo2.empty());
                    }
                } else {
                    // file or asset info
                    pendingItem = pendingAudioItem;
                    // Clears the pending fields, removes the loader and fills the dialog fields
                    // from the result, using empty strings when info is null. Stream text is
                    // always empty for files and assets.
                    TrackInfoTask.Listener callbackCallback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            pendingLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADER);
                            trackInfoTitle = pendingAudioItem.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingAudioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Example: folder "sounds" and uri "a.mp3" give the asset path "sounds/a.mp3";
                    // a null or empty folder uses the uri alone. When openFd fails, the pending
                    // state is cleared and the loader removal and toast are posted.
                    if (pendingAudioItem.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callbackCallback);
                        pendingLoader = loader;
                        try {
                            String filename = pendingAudioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + filename
                                    : filename;
                            loader.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingLoader = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_LOADER);
                                        Toast.makeText(Audio230364.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask loader = new FileInfoTask(callbackCallback);
                        pendingLoader = loader;
                        loader.execute(pendingAudioItem.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to load, so the loader is removed on the
                // next pass of the main loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_LOADER);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and track state each time the screen is paused.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when it is non-null, and onCreate reads it back as null
        // when absent.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise it is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Menu flags and the track title round-trip so a recreated screen restores refresh
        // progress and text.
        savedInstanceState.putBoolean(SAVED_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(SAVED_REFRESH_ACTION_EXISTS, refreshNeeded);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(SAVED_TRACK_TITLE, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the configuration is being retained for a restart; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each time the menu opens, the shuffle and repeat submenu items are checked from the saved
     * preferences. Modes outside the known three check the OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int shuffleItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                shuffleItem = submenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem;
        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                repeatItem = submenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
