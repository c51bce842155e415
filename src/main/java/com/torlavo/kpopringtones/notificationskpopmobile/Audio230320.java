/*
 * An audio playlist screen that plays tracks through a bound AudioService and keeps its own
 * Playlist object in step with the one the service holds. The playlist is either built at once
 * from the Audio230320 resource arrays or loaded and expanded by the Audio230320_PlaylistManager
 * service, which reports back through PLAYLIST_* broadcasts handled by PlaylistManagerReceiver.
 * Playback state reaches the screen through AudioServiceReceiver broadcasts, a one-second progress
 * runnable and refreshPlayerState, which together drive the seek bar, time labels, title and
 * play/pause buttons. onStart binds both services and registers all three receivers, and onStop
 * undoes each of these steps. Row context menus lead into a permission chain that ends with
 * SetRingtoneService, into cache commands, or into a track info fetch shown in managed dialogs.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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

import com.torlavo.kpopringtones.notificationskpopmobile.AudioService.PlaybackState;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.RepeatMode;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the listener for row taps, row long presses and every transport button, so all
 * user input about tracks arrives through onItemClick, onCreateContextMenu and onClick.
 */
public class Audio230320 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * -1 means not yet chosen: onCreate replaces it with AppColors.getDefaultColor, and both share
     * paths pass it to AppColors.getLabel for their fallback text.
     */
    int accentColor = -1;

    //region Field constants

    private static final String PLAYLIST_FILE = "Audio230320_playlist.json";

    /**
     * Given to every PlaylistExpander this class builds, both in expandPlaylist and in onCreate's
     * resource path, so those playlists carry one shared id.
     */
    private static final String PLAYLIST_ID = "Audio230320/playlist_712534_617121_230320";
    /**
     * Static, so it is shared by all instances; isParentReachable is the only reader.
     */
    private static ParentChecker parentResolver = new ParentChecker();

    /**
     * The ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * these two values.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult looks for it to resume a
     * ringtone request that was waiting on that permission.
     */
    private static final int PERMISSION_REQUEST_REQUEST_CODE = 50;
    /**
     * These three codes also record the chosen sound kind: requestRingtoneWrite and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm types.
     */
    private static final int EXTERNAL_STORAGE_WRITE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_WRITE_REQUEST_CODE = 2;
    private static final int ALARM_WRITE_REQUEST_CODE = 3;

    /**
     * Sent to SetRingtoneService as the RINGTONE_TYPE extra; getRingtoneTypeName throws
     * IllegalArgumentException for any value outside these three.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Context menu group ids. Each item's id is the track index, so onContextItemSelected takes
     * the action from the group id and the track from the item id.
     */
    private static final int GROUP_ID_MENU_RINGTONE = 1;
    private static final int GROUP_ID_MENU_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_MENU_ALARM_SOUND = 3;
    private static final int GROUP_ID_MENU_SHARE = 4;
    private static final int GROUP_ID_MENU_INFO = 6;
    private static final int GROUP_ID_MENU_DOWNLOAD2 = 11;
    private static final int GROUP_ID_MENU_DOWNLOAD1 = 12;
    private static final int GROUP_ID_MENU_CANCEL = 13;
    private static final int GROUP_ID_MENU_PLAY = 14;
    private static final int GROUP_ID_MENU_PLAY2 = 15;
    private static final int GROUP_ID_MENU_PAUSE = 16;
    private static final int GROUP_ID_MENU_STOP = 17;
    private static final int GROUP_ID_MENU_RESET = 18;
    private static final int GROUP_ID_MENU_DELETE = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is the maximum age sent with a LOAD
     * request; onCreate sends 0 instead while the track info dialog is being restored.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;
    //endregion

    //region Member variables

    private String statusText;

    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView totalTimeView, currentTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Both hold -1 when nothing is pending. While a settings or permission round trip is out, they
     * hold the request code and the track index that requestWriteSettings or requestRingtoneWrite
     * stored; every accept, refuse and cancel path puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private static boolean isActive = true;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     * serviceStarting stops onStart and playTrack from issuing a second bindService while one is
     * in flight.
     */
    private boolean serviceBound = false;
    /**
     * One Toast is reused, so quick shuffle and repeat taps replace its text instead of queueing a
     * new toast for each tap.
     */
    private Toast toast = null;
    /**
     * ARGB with alpha 0xdf over white. applyToolbarColors replaces both values during onCreate,
     * and the shuffle and repeat icons are tinted with whichever applies to their mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean serviceStarting = false;
    private boolean cacheBound;
    /**
     * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
     * them again before acting; shareInMenu decides whether the options menu keeps its share
     * action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInMenu = false;
    /**
     * Flipped on every blinker tick. The view takes the value from before the flip, so the
     * current-time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, on the main thread. Track info results are posted
     * through it so that dialogs and views are touched on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Inflated anew each time onCreateDialog builds the info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable reports as
     * needing the manager. It is saved across recreation and decides whether onStop saves and
     * whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;


    private AudioCacheService cacheService;
    /**
     * Set true just before the info dialog is shown and cleared by its OK button or cancel;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True only when onCreate ran without saved state. Whichever of refreshTrackList or
     * onServiceConnected first sees both the playlist and the service decides on the first
     * autoplay and then clears it.
     */
    private boolean pendingInit;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * This screen's copy of the playlist. Manager broadcasts replace it, and onServiceConnected
     * may swap in the service's own matching instance.
     */
    private Playlist playlist;

    private LoadTask pendingLoad;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * onStop cancels and clears any running sync task.
     */
    private CacheSyncTask cacheTask;
    /**
     * Captured in onCreateOptionsMenu only when the refresh action is kept. toggleRefreshItem
     * expands it and startRefreshItem collapses it.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress should be showing. It survives recreation, and
     * onCreateOptionsMenu replays it once refreshItem exists.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh action; onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Sent to AudioCacheService.requestSave each time the cache service connects.
     */
    private final static String CACHE_FILE = "Audio230320_cache.dat";


    /**
     * The contents of the track info dialog. They are kept in fields so that onSaveInstanceState
     * can store them and a rebuilt dialog shows the same text at the same description scroll
     * offset.
     */
    int infoScrollY;
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * knows a fetch was under way, and onPrepareDialog for the progress dialog reads it to start
     * the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling the progress dialog cancels it, onDestroy cancels it, and
     * every completion path clears it.
     */
    TrackInfoTask infoTask;
    /**
     * Written by requestTrackInfoFailed and read by isNewUrl; it is volatile so a write made on
     * one thread is seen by a read on another.
     */
    volatile String lastBadUrl;


    //endregion

    //region Handler definitions

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the position from the service and reposts itself every 1000 ms only while the service
     * reports playing, so the loop ends by itself after a pause or stop. refreshPlayerState starts
     * it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    String text = "0:00";
                    // -1 means the service has no position yet; the label then stays at "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                    }
                    setCurrentTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs the flashing of the current-time label while playback is paused. Every non-paused state
     * stops it and sets the label visible, so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    //endregion

    //region Service connections

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service instance, which is cast to
            // AudioService so that its methods can be called directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs first so that the seek bar, times and buttons match whatever the service was
            // already doing before this screen bound.
            refreshPlayerState();
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }
            // Three cases. If the service has no tracks, it gets this playlist without autoplay.
            // If it holds a matching playlist, this screen adopts the service's instance so that
            // rows show the service's index and state. If it holds another playlist, both are left
            // alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        audioService.setPlaylist(Audio230320.this.playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (Audio230320.this.playlist.matches(playlist)) {
                        Audio230320.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(Audio230320.this.playlist);
                        }
                    }
                    // First launch only: starts track 0 once both the playlist and the service are
                    // available, if the service is stopped or paused on another playlist. Cleared
                    // so a later rebind does not restart it.
                    if (pendingInit) {
                        if (audioService.isStopped() || (audioService.isPaused() && !Audio230320.this.playlist.matches(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        pendingInit = false;
                    }
                }
            }
            // Icons follow the saved preferences rather than the service, so they stay the same
            // across rebinding.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; onStop is where unbinding is done.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service arrives through the same ServiceBinder reference scheme as the
            // player.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to save under this screen's cache file name as soon as it is
            // reachable.
            cacheService.requestSave(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears pendingLoad along with the bound flag when the cache service goes away.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    //endregion

    //region Service receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless this screen's playlist matches the service's, so playback
     * of some other playlist never rewrites this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                    intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                    // Enum valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing, so the sender must
                    // always put a PlaybackState name in it.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped:
                            // onStop set seekBar to null, so a stop that arrives after a restart
                            // looks the view up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // placeholder, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Shows the now-playing text and the pause button before audio starts, and
                        // resets the time to 0:00 for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing
                                :
                            refreshPlayerState();
                            // refreshPlayerState above sets the seek range and restarts the
                            // progress loop; the pause button is then shown only while this
                            // playlist is the one playing.
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Shows the play button and starts the flashing time label for as long as
                        // playback stays paused.
                        case Paused
                                :
                            updatePlayPauseButtons(false);
                            if(blinker != null) {
                                blinker.start();
                            }
                            break;
                    }
                    // Redraws every row after any state change so the rows pick up the new
                    // playback state of the playlist.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position arrives in the broadcast, so the seek bar and label move
                        // even while progressUpdater is not scheduled.
                        int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");

                    // Null or empty text becomes the no_track string. Non-empty text is blanked
                    // when the service is stopped and the title is not already the placeholder,
                    // the same rule as the Stopped case.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals
                            (getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title as it is.
                    String message = intent.getStringExtra
                            ("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests this screen sends to
     * Audio230320_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. With && binding tighter than ||:
                // no service gives false; a service with no playlist gives true; a service
                // playlist matching the old copy gives true; any other service playlist gives
                // false.
                boolean syncWithService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    syncWithService = false;
                }
                // The modes are read from preferences before the swap and stamped onto the loaded
                // playlist, so a stored file never overrides the user's current shuffle and repeat
                // choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through this static slot, not through the
                // intent.
                Playlist playlist = Audio230320_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio230320.this.playlist = playlist;
                    Audio230320.this.playlist.repeatMode = repeatMode;
                    Audio230320.this.playlist.shuffleMode = shuffleMode;
                    // setServicePlaylist only replaces the service's playlist when it is empty or
                    // matches; the explicit sync below is decided by the flag computed before the
                    // swap.
                    setServicePlaylist(Audio230320.this.playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Hands the loaded playlist, now carrying the current modes, back to the
                    // manager for saving.
                    savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(Audio230320.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerState();
                    // If the service is paused on this playlist, the flashing time label restarts,
                    // since the swap above re-ran refreshPlayerState.
                    if (audioService != null && isPlaylistPlaying() && audioService
                            .getPlaybackState() == PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored file, so the playlist is rebuilt from the resource arrays by
                // the manager.
                expandPlaylist();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as PLAYLIST_LOADED but with no save here, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean syncWithService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    syncWithService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio230320_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio230320.this.playlist = playlist;
                    Audio230320.this.playlist.repeatMode = repeatMode;
                    Audio230320.this.playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(Audio230320.this.playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncWithService) {
                        audioService.setPlaylist(Audio230320.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the refresh progress always ends
                // after an expand result.
                startRefreshItem();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum valueOf throws IllegalArgumentException for an unknown name, so STATUS must
                // carry a PlaylistStatus name when present.
                String statusName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expand failure needs the UI reset, because only expanding turns
                        // on the refresh progress.
                        case ERROR_EXPANDING:
                            startRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    //endregion

    //region AndromoActivity methods

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base class's delayed ad step, a banner is loaded into the content ad layout.
        super.onDelayedAdLoad();
        LinearLayout adControl = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adControl);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230320_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //endregion

    private static String getEventName()
    {
        // Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
        String prefix = "Audio".toLowerCase();

        return prefix + "_event";
    }
    /**
     * Looks the label up lazily and does nothing when the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sends an EXPAND request to the manager. The order matters: the new playlist is registered
     * through setCurrentPlaylist before startService, so the manager finds it when the request
     * runs.
     */
    private void expandPlaylist() {
        Intent service = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio230320_PlaylistManager.class);
        // The builder receives only the id, modes and class name; the track data travels as
        // resource ids in the intent extras below.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio230320_PlaylistManager.setCurrentPlaylist(newPlaylist);
        service.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230320_track_files);
        service.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230320_track_titles);
        service.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230320_track_descriptions);
        service.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230320_track_types);
        service.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Makes the manager save the result itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        service.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        // Turns on the refresh progress, or records it in progressActive if the menu item does not
        // exist yet.
        toggleRefreshItem();
    }

    /**
     * Replaces the service's playlist only when the service is empty or already holds a matching
     * playlist, and carries over the current track and playback state. Callers have already
     * assigned the new playlist to the field, so the isEqualTo test compares the old playlist with
     * the new one.
     */
    private void setServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // The service is on some other playlist; it is left untouched and keeps
                    // playing.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only if the item at that index is still what the
                    // service is playing. Otherwise the item is looked up in the new playlist,
                    // first by item and then by uri. For example, a service playing an item now at
                    // position 5 gives index 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService
                            .getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state so the rows of the new playlist show the same
                // state the service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the adapter on first use and afterwards only swaps the playlist. It restores the
     * scroll position that savePlaylistState wrote to the activity's own preferences, then applies
     * the first-launch autoplay rule.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio230320.this, this, this, playlist,
                    R.layout.audio_list_row_audio230320));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // 0 when nothing was saved, so a fresh install starts at the top of the list.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // The same rule as in onServiceConnected. Play track 0 if the service is stopped, or
        // paused on a different playlist; otherwise leave it. The flag is then cleared either way.
        if (pendingInit && playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean match = playlist.matches(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                playTrack(0);
            }
            pendingInit = false;
        }
    }

    /**
     * Looked up lazily in the same way as setCurrentTime.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped before they can
        // reach playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The shuffle and repeat modes live in this named store, while scroll position and track state
     * go to getPreferences; the two are separate files.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as its default. valueOf never returns null, so the playlist
     * and service fallbacks are used only when no preferences object is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the preferences in that order;
     * commit writes synchronously. A null or empty text, as the menu path passes, shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Turning shuffle on reorders this screen's playlist, then the service's playlist only when
     * its order differs from this one's, so a service already in this order is not shuffled into a
     * different one.
     */
    private void setShuffleMode(ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist
                    .hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it inactive; SHUFFLE keeps the current drawable and
     * tints it active; any other mode returns after its own inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        Drawable icon;
        int color;

        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(icon);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIcon.setImageDrawable(icon);
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain icon tinted inactive; ONE_TRACK uses the repeat-one icon and ALL_TRACKS
     * the plain icon, both ending with activeColor in SRC_IN through the call after the switch.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        Drawable icon;
        int color;

        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    color = activeColor;
                    break;
                default:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIcon.setImageDrawable(icon);
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and the receivers'
     * placeholder checks still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the track as current, hands the playlist to the service and sends a play intent
     * through startService, so the service keeps running after unbinding. If no service or no
     * adapter item exists, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // Adapter positions equal playlist indices, because the adapter is built on this same
        // playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ?
                (AudioItem)adapter.getItem(index): null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio230320.this,
               audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the reference makes the next refreshPlayerState set the title from the
            // service, since it only does so when titleView is null.
            titleView = null;
            // Binding with the play intent creates the service if needed; once bound, the
            // connection callback refreshes the controls. An already bound service is refreshed at
            // once instead.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play resumes at the playlist's current index, or at 0 with no playlist, and always
            // sends player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio230320.this,
                            audioService.getClass());
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 is the same value onStart sends when it binds.
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio230320.this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio230320.this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves the track.
                // Otherwise only the local current index moves and the rows are redrawn, with no
                // audio started.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio230320.this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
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
                    startService(new Intent(audioService.getNextAction(), null, Audio230320.this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    // MANUAL marks the step as user-driven for Playlist.advance.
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
                // Shuffle toggles between its two modes; repeat below cycles OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, with a toast for each step.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs. The progress dialog's cancel aborts the fetch; the info
     * dialog only clears showingTrackInfo when closed, and its content comes from onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            // removeDialog discards the managed dialog rather than hiding it, so
                            // the next showDialog builds it again through onCreateDialog.
                            Audio230320.this.removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                };
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(listener);
                dialog = progressDialog;
                break;
            case INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(Audio230320.this);

                // A fresh view per dialog creation; the infoView field always points at the one
                // the current dialog uses.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio230320
                        .this);
                DialogInterface.OnClickListener clickListener = new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface
                        .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                builder.setView(infoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener);
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the fields; for the progress dialog it
     * starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG_ID) {
            // Skipped unless showTrackInfo or a restored state set showingTrackInfo, so a stale
            // dialog is not refilled.
            if (showingTrackInfo && infoView != null) {
                TextView text;
                View headingText, lineText;

                text = (TextView)infoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title becomes the track_has_no_title string.
                    text.setText((infoTitle == null || infoTitle.length() == 0) ?
                        getString(R.string.track_has_no_title): infoTitle);
                }

                headingText = infoView.findViewById(R.id.artist_heading);
                lineText = infoView.findViewById(R.id.artist_line);
                text = (TextView)infoView.findViewById(R.id.artist_text);
                // Each optional field hides its heading, divider line and text together when it is
                // empty, so no bare heading is left behind. Artist, album and year are always
                // blanked by showTrackInfo, so those sections show only for values restored from
                // saved state.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingText = infoView.findViewById(R.id.album_heading);
                lineText = infoView.findViewById(R.id.album_line);
                text = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingText = infoView.findViewById(R.id.year_heading);
                lineText = infoView.findViewById(R.id.year_line);
                text = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingText = infoView.findViewById(R.id.shoutcast_heading);
                lineText = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingText = infoView.findViewById(R.id.description_heading);
                lineText = infoView.findViewById(R.id.description_line);
                text = (TextView)infoView
                        .findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id
                                .scrollview);
                        // The scroll is posted so that it runs after the view has been laid out;
                        // scrolling earlier would have no content height to scroll into.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }
                    if (lineText != null) {
                        lineText.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG_ID) {
            // The item is copied to a final local because the failure runnable below needs it
            // after pendingItem has been cleared.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live items fetch stream metadata unless the uri equals lastBadUrl; in that case
                // the dialog shows only the title and description, through TrackInfo2.empty().
                if (item.type.isLive()) {
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        TrackInfo2Getter listener = new TrackInfo2Getter(Audio230320.this, item);
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else {
                    pendingItem = item;
                    FileTrackInfoListener listener = new FileTrackInfoListener(Audio230320
                            .this, item);
                    // Asset items are opened from the app's assets under the playlist folder. For
                    // folder "audio" and uri "a.mp3" the path is "audio/a.mp3"; with a null or
                    // empty folder the uri is used alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);

                        infoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = url;

                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + url;
                            }
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor descriptor = assetManager.openFd(filePath);

                            task.execute(descriptor);
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the task state is cleared and the
                            // failure toast is posted, so it runs after onPrepareDialog returns.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestTrackInfoFailed(item, "");
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are neither live nor assets are read from their uri by
                        // FileInfoTask.
                        FileInfoTask task = new FileInfoTask(listener);

                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // No pending item, so nothing can be fetched; the progress dialog is removed
                // through the posted failure.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        requestTrackInfoFailed(null, "");
                    }
                });
            }
        }
    }

    //region TrackInfo2Getter inner class

    private class TrackInfo2Getter implements TrackInfoTask.Listener {
        /**
         * Listener for live stream metadata that ties the result to the item it was requested for,
         * even if pendingItem changes meanwhile.
         */
        private AudioItem handlerItem;
        private Audio230320 activity;

        TrackInfo2Getter(Audio230320 activity, AudioItem item) {
            this.activity = activity;
            this.handlerItem = item;
        }

        @Override
        public void onTrackInfo(TrackInfo2 info) {
            // A cancelled fetch reports nothing, so this always removes the dialog.
            Audio230320.this.removeDialog(PROGRESS_DIALOG_ID);
            infoTask = null;
            pendingItem = null;
            // Any result that is null or is the shared empty instance, compared by reference,
            // counts as a failure.
            if (info != null && info != TrackInfo2
                .empty()) {
                showTrackInfo(handlerItem, info);
            }
            else {
                requestTrackInfoFailed(handlerItem, "");
            }
        }
    }

    //endregion

    private boolean isNewUrl(String urlOrPath) {
        // False for a null uri and for the uri that most recently failed, so that uri is not
        // fetched again.
        return urlOrPath != null && !urlOrPath.equals(lastBadUrl);
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created once with empty text and retargeted through setText on later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the caller says playing and this playlist is the
        // service's; in every other case play shows. Exactly one of the two is visible whenever
        // both views exist.
        boolean playTrackInPlaylist = playing ? isPlaylistPlaying(): false;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playTrackInPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playTrackInPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Inflates the options menu and drops the share and refresh actions that this screen has
     * turned off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only when the refresh action stays, so later toggle calls find it; a
        // pending progressActive is replayed now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                toggleRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's own overload receives the inflater; its false argument is passed
        // unchanged.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display, so the checked shuffle and repeat entries always follow the stored
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item1 = menu.findItem(R.id.shuffle_mode);
        if (item1 != null) {
            SubMenu submenu1 = item1.getSubMenu();
            if (submenu1 != null) {
                item1 = submenu1.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        item1 = menu.findItem(R.id.repeat_mode);
        if (item1 != null) {
            SubMenu submenu1 = item1.getSubMenu();
            if (submenu1 != null) {
                RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item1 = submenu1.findItem(id);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        RepeatMode repeatMode;
        ShuffleMode shuffleMode;

        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        Audio230320.this,
                        audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            // The shuffle entries leave result false, so super.onOptionsItemSelected is also
            // called after the mode changes.
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // The share text comes from the service's prepared track first, then from the
            // playlist's current item, and finally from the app label as a fallback.
            case R.id.share:
                String textToShare = "";
                Intent shareIntent;

                // A prepared service supplies the now-playing title, except the no_track
                // placeholder, followed by the item's uri when it has one.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += item1.uri;
                    }
                }
                else if (playlist != null) {
                    // -1 means no current track, which leaves the text empty for the fallback
                    // below.
                    int index = playlist.getCurrentIndex();

                    if (index != -1) {
                        textToShare =
                            buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to,
                            AppColors.getLabel(this, accentColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                result = true;
                break;
            // Saves the scroll and track state first, so the list returns to the same spot once
            // the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Builds "T (A, B, Y)" from title T, artist A, album B and year Y, dropping absent parts:
     * album and year give "T (B, Y)", year alone gives "T (Y)". The uri is appended after a space
     * when the item has one. Without a title the uri alone is used, and the result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem trackInfo) {
        String message = "";

        if (trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0) {
            String title = trackInfo.title;
            String artist = trackInfo.artist;
            String album = trackInfo.album;
            String year = trackInfo.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                title += " (";

                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else {
                    // With no artist, the album leads the parentheses, and the year follows after
                    // a comma only when the album is present.
                    if (!hasAlbum) {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    else {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                }
                title += ")";
            }
            if (trackInfo.hasUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += trackInfo.uri;
            }
            message = title;
        }
        else if (trackInfo != null && trackInfo.uri != null && trackInfo.uri.length() > 0) {
            message = trackInfo.uri;
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user is back from the system write-settings screen. If the permission was given, the
        // request moves on to the storage-permission step; otherwise the pending request is
        // dropped.
        if (requestCode == PERMISSION_REQUEST_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtoneWrite(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code picks the sound kind, and pendingRingtoneType holds the track index stored
     * by requestRingtoneWrite. A refusal or empty grant array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case EXTERNAL_STORAGE_WRITE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_WRITE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case ALARM_WRITE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes handed to super, so no stale request
        // remains.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Maps a ringtone type to its display name for the error toasts in setRingtoneFromTrack.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";

        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RINGTONE_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds the player and the cache service and registers the three receivers, each guarded so
     * that a second onStart does not bind or register twice. The final refreshPlayerState disables
     * the seek bar until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed, so the screen
            // can bind before anything plays.
            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop unregisters it and sets the
        // field back to null, keeping registration and unregistration paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter so that intents carrying that category
            // still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlayerState();
    }

    /**
     * Undoes onStart: it saves the playlist when needed, cancels the sync task, unbinds both
     * services and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving, so two saves are not queued.
        if (playlistExpandable && !Audio230320_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so they are looked up again after a restart; the lazy
        // finders and the receivers' null checks rely on this.
        titleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears progressActive while the screen is stopped.
        startRefreshItem();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance is what sets it again.
        configRetained = false;
    }

    /**
     * Stores the first fully visible row together with the playlist's state and current index in
     * the activity's own preferences; refreshTrackList later scrolls back to that row.
     */
    private void savePlaylistState() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), as with an empty or not yet laid out list, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current track are written only when a playlist exists;
                    // the scroll index is always written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_MENU_INFO, index,
                        0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check
            // setRingtoneFromTrack makes later.
            if (ringtoneAllowed && isCellularDevice()) {
                menu.add(GROUP_ID_MENU_RINGTONE, index,
                        0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_ID_MENU_NOTIFICATION_SOUND, index,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ID_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_ID_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean trackEvent = false;
        boolean autoplay = false;

        AudioItem audioItem;
        RecyclerView.Adapter adapter;
        int groupId = item.getGroupId();
        int index = item.getItemId();

        // Items with id -1 carry no track index and go straight to the base class.
        if (index != -1) {
            switch (groupId) {
                case GROUP_ID_MENU_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // starts the fetch for pendingItem.
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                case GROUP_ID_MENU_PLAY:
                case GROUP_ID_MENU_PLAY2:
                    playTrack(index);
                    trackEvent = true;
                    break;
                case GROUP_ID_MENU_PAUSE:
                    // Pause and stop act only when the service is playing this playlist and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio230320.this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                case GROUP_ID_MENU_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio230320.this,
                            audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resetting the current track seeks it to 0. The cached item's version is reset
                // whenever the cache service is bound, and the rows are redrawn only if something
                // changed.
                case GROUP_ID_MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.matches(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(index);
                        boolean changed = false;

                        if (matches) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemVersion(playlist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemVersion(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_ID_MENU_RINGTONE:
                    if (ringtoneAllowed) {
                        // With the settings permission the request goes straight to the
                        // storage-permission step; without it the user is first asked to open the
                        // settings screen.
                        if (canWriteSettings()) {
                            requestRingtoneWrite(EXTERNAL_STORAGE_WRITE_REQUEST_CODE, index);
                        }
                        else {
                            requestWriteSettings(EXTERNAL_STORAGE_WRITE_REQUEST_CODE, index);
                        }
                    }
                    break;
                case GROUP_ID_MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneWrite(NOTIFICATION_WRITE_REQUEST_CODE, index);
                        }
                        else {
                            requestWriteSettings(NOTIFICATION_WRITE_REQUEST_CODE, index);
                        }
                    }
                    break;
                case GROUP_ID_MENU_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtoneWrite(ALARM_WRITE_REQUEST_CODE, index);
                        }
                        else {
                            requestWriteSettings(ALARM_WRITE_REQUEST_CODE, index);
                        }
                    }
                    break;
                case GROUP_ID_MENU_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String textToShare = buildNowPlayingText(audioItem);

                                // Shares the chosen row's text. A missing item or playlist shows a
                                // toast and starts no share.
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to,
                                            AppColors.getLabel(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG)
                                    .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // No break: the first download entry sets autoplay and falls into the second, so
                // both run the same download code.
                case GROUP_ID_MENU_DOWNLOAD2:
                    autoplay = true;
                case GROUP_ID_MENU_DOWNLOAD1:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams are downloaded; others
                        // are ignored silently.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type
                                .isLive()) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the uri and the autoplay flag.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, autoplay);
                            }
                            else {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", autoplay);
                                startService(intent);
                            }
                            // Only a download that also plays counts as a play event.
                            trackEvent = autoplay;
                        }
                    }
                    break;
                case GROUP_ID_MENU_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion follows the same bound-call or intent pattern as download.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent route for it.
                case GROUP_ID_MENU_CANCEL:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Unknown groups go to the base class, and the event step below is skipped.
                default:
                    return super.onContextItemSelected(item);
            }
            if (trackEvent) {
                getEventName();
                getActivityTitleForAnalytics();
            }
            // Every group handled above reports true, even when its preconditions failed and
            // nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the pending request, then asks whether to open the system write-settings screen. The
     * answer comes back through onActivityResult with PERMISSION_REQUEST_REQUEST_CODE.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //region Show system settings panel
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package data opens the settings page for this app only, not the
                        // general list.
                        settingsIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        startActivityForResult(settingsIntent, PERMISSION_REQUEST_REQUEST_CODE);

                        //endregion
                        break;
                    // default sits in front of BUTTON_NEGATIVE, so any button other than OK falls
                    // into the clearing branch.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        //region Cancel request
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                        //endregion
                }
            }
        };
        // Back or an outside tap also clears the pending request, the same as the cancel button.
        DialogInterface.OnCancelListener cancelModels = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request), listener,
                cancelModels);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before API 23 (M) the write-settings permission is granted at install time, so the check
        // is needed only from M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Makes sure the external storage permission is granted before setting a sound. Granted: the
     * request code picks the type and the pending values are cleared. Not granted: the system
     * dialog is shown, sometimes after an explanation, and the result arrives in
     * onRequestPermissionsResult.
     */
    private void requestRingtoneWrite(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(
                Audio230320.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests an explanation, a choice dialog comes first; its OK
            // requests the permission with pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio230320.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //region Show permission dialog
                                ActivityCompat.requestPermissions(Audio230320.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                                //endregion
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                //region Cancel request
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                                //endregion
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelModels = new DialogInterface
                    .OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request), listener,
                        cancelModels);
            }
            else {
                // No explanation needed, so the system prompt is shown directly with this request
                // code.
                ActivityCompat.requestPermissions(Audio230320.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case EXTERNAL_STORAGE_WRITE_REQUEST_CODE:
                    setRingtoneFromTrack(index, RINGTONE_TYPE_RINGTONE);
                    break;
                case NOTIFICATION_WRITE_REQUEST_CODE:
                    setRingtoneFromTrack(index, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case ALARM_WRITE_REQUEST_CODE:
                    setRingtoneFromTrack(index, RINGTONE_TYPE_ALARM);
                    break;
            }
            // Completed synchronously, so nothing stays pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks each precondition in order and sends a toast for the first that fails: mounted
     * storage, a playlist, a valid index, not a live stream, and for ringtones a phone radio. Only
     * then does SetRingtoneService receive the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        boolean exists;
        String externalStorage = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; read-only or absent storage is refused.
        exists = Environment.MEDIA_MOUNTED.equals(externalStorage);
        if (exists) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularDevice() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone type is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The folder goes with the item, so the service can resolve a relative uri
                        // in the same way the asset info path does.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Treats the device as a phone when the telephony service is absent; otherwise anything other
     * than PHONE_TYPE_NONE counts as having a phone radio.
     */
    private boolean isCellularDevice() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Both live and file results go through this. Task state is cleared at once; the dialog work
     * is posted so that it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio230320.this.removeDialog(PROGRESS_DIALOG_ID);
                    // The empty instance is detected by reference, as in the listeners.
                    if (info != null && info != TrackInfo2.empty()) {
                        String crlf = System.getProperty("line.separator");

                        // A song title reported with the info is placed under the item title after
                        // a blank line; otherwise the item title stands alone.
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + crlf + crlf + info
                                    .getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }
                        infoAlbum = "";
                        infoArtist = "";
                        infoYear = "";
                        // A non-zero status picks the online label and zero the offline one; the
                        // listener counts and bitrate follow, one per line.
                        int labelId = info.status != 0 ?
                                R.string.metadata_status_online: R.string
                                .metadata_status_offline;
                        infoShoutcast = getString(labelId) + crlf +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + crlf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        // With no info, every optional section is blanked, so only the title and
                        // description show.
                        infoTitle = item.title;
                        infoAlbum = "";
                        infoArtist = "";
                        infoYear = "";
                        infoShoutcast = "";
                    }
                    infoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog uses a saved
                    // offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must already be true here, because onPrepareDialog fills
                    // the view only when it is set.
                    showDialog(INFO_DIALOG_ID);
                    isNewUrl(item.uri);

                }
            });
        }
    }

    /**
     * Listener for asset and file info; the success-or-failure decision is posted through the
     * handler, while task state is cleared at once.
     */
    private class FileTrackInfoListener implements TrackInfoTask.Listener {
        private Audio230320 activity;
        private AudioItem audioItem;

        FileTrackInfoListener(Audio230320 activity, AudioItem item) {
            this.activity = activity;
            this.audioItem = item;
        }

        @Override
        public void onTrackInfo(final TrackInfo2 info) {
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (info != null && info != TrackInfo2.empty()) {
                            showTrackInfo(audioItem, info);
                        }
                        else {
                            requestTrackInfoFailed(audioItem, "");
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes the progress dialog, shows a failure toast naming the track where possible, and
     * records html in lastBadUrl.
     */
    private void requestTrackInfoFailed(AudioItem item, String html) {
        String title;

        removeDialog(PROGRESS_DIALOG_ID);
        if (item != null) {
            // The name falls back from the item title to a streaming-file label for items with a
            // url, then to a generic audio-file label.
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
            }
            else if (item.hasUrl()) {
                title = getString(R.string.streaming_audio_file);
            }
            else {
                title = getString(R.string.audio_file);
            }

            Toast.makeText(this, getString(R.string.error_getting_track_data, title),
                Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, R.string.unable_to_get_track_info, Toast
                .LENGTH_LONG).show();
        }
        // isNewUrl returns false for a uri equal to this value, so a live item with that uri skips
        // the metadata fetch next time.
        lastBadUrl = html;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before the non-configuration instance is handed over; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Wires up the controls and restores the info dialog state. It then either builds the playlist
     * from resources at once or asks the manager to load it, unless the manager is already
     * loading, in which case its broadcast will deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int headerTitleId = R.string.Audio230320_activity_title;
        setToolbarTitle(headerTitleId);

        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            // NO_ID lets the inflated controls keep the ids from their own layout.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();

            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list container when the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel is replaced, so a value already set stays.
        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        // Set when the track info dialog was showing or still loading before the restart
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing also counts as getting track info, for the playlist age
            // choice below.
            gettingTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was running before the restart.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh progress and menu flags, so onCreateOptionsMenu rebuilds the
            // same actions.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autoplay of track 0 is considered only on a fresh launch, never after recreation.
        pendingInit = savedInstanceState == null;

        if (!Audio230320_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable
                    (this, R.array.Audio230320_track_types, R.array.Audio230320_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is sent when the info dialog is being restored, and one day (86,400,000 ms)
                // otherwise.
                long maxFileAgeMillis = (showingTrackInfo || gettingTrackInfo) ?
                        0: MAX_PLAYLIST_AGE_MILLIS;
                loadPlaylist(maxFileAgeMillis);
            }
            else {
                // Without expansion the playlist is built here from the four resource arrays and
                // shown at once, with the stored modes applied.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio230320_track_files, R.array.Audio230320_track_titles, R.array.Audio230320_track_descriptions, R.array.Audio230320_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // While the manager is busy the playlist arrives later by broadcast; on a fresh launch
            // only the expandable and refresh flags are computed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable
                        (this, R.array.Audio230320_track_types, R.array.Audio230320_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running turns on the refresh progress, so it stays visible through
            // the restart.
            if (Audio230320_PlaylistManager.isExpanding(this)) {
                toggleRefreshItem();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adControl = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adControl);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Sends a LOAD request with the file name and maximum age; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts expansion.
     */
    private void loadPlaylist(long maxFileAgeMillis) {
        Intent service = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.action.LOAD", null,
                this, Audio230320_PlaylistManager.class);
        service.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        service.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
        startService(service);
    }

    private void savePlaylist() {
        Intent service = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230320.PlaylistManager.action.SAVE", null ,
                this, Audio230320_PlaylistManager.class);

        service.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Published before startService, so the manager finds this playlist when the SAVE request
        // runs.
        Audio230320_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back; "LastBad7Html" is the key both sides use for
     * lastBadUrl.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only while a fetch is pending; otherwise onCreate reads null and does not restart
        // one.
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing and its view exists;
        // otherwise onCreate gets the default 0.
        if(showingTrackInfo) {
            if(infoView != null) {
                View scrollview = infoView.findViewById(R.id.scrollview);
                if(scrollview != null) {
                    infoScrollY = scrollview.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a manager-backed playlist resyncs: an EXPANDED status expands again, SAVED reloads
        // with the one-day age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio230320_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker is stopped and any info fetch cancelled, so no callback runs after the
        // activity is gone.
        blinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * A background pass over the activity's playlist that brings cache entries in line with the
     * cache settings and with what the service is playing. It returns whether anything changed,
     * and onPostExecute redraws the rows only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio230320 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {

                // Read once at the start, so a settings change made during the pass takes effect
                // on the next run.
                boolean deleteUnpinned = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                AudioItem current;
                CacheItem.CacheState newState;

                // With a service, each cached entry may be unpinned, queued for download or marked
                // stopped, and the current track takes its state from the service. Without a
                // service only unpinning is done.
                if (activity.audioService != null) {
                    boolean isPlaylists = activity.playlist.matches(activity.audioService
                            .getPlaylist());

                    // If the service is on another playlist, the empty item stands in as current.
                    current = isPlaylists ? activity.audioService.getCurrentItem() : AudioItem
                            .empty();

                    int itemCount = activity.playlist.size();

                    // isCancelled is checked on each step, so a cancel from onStop ends the loop
                    // early.
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(current);

                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);

                                if (item.flagged) {
                                    // Unpin unless caching is on and the cached file is still present
                                    boolean unpin = !(deleteUnpinned && activity.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(url)).exists());

                                    if (unpin) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = item.state;

                                // A queued entry is downloaded only when auto-download is on and
                                // the item is cacheable and not live.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (! isPlaylists || !isCurrent)) {
                                    // An entry still marked playing or streaming is stopped unless
                                    // it is the current track of the service's matching playlist.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState
                                            .STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; any other service state skips it through continue.
                            if (isPlaylists && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);

                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);

                                if (item.flagged) {
                                    boolean unpin = !(deleteUnpinned && activity.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(activity.cacheService.getFilePath(url)).exists());

                                    if (unpin) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The flag is boxed as the task's result for onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object o) {
            boolean changed = (Boolean)o;

            // A cancelled task never redraws, even when it had changed entries.
            if (!isCancelled()) {
                if (changed) {
                    //region Refresh audio list
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    //endregion
                }
            }
        }
    }

    /**
     * A body color of -1 leaves the controls' background as it is, while the accent color is
     * always passed on, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int accentColor) {
        if (bodyColor != -1) {
            toolbarColor = bodyColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Picks the active color from the given accent, or from the toolbar theme's text color when
     * the accent is -1, then derives the inactive color from it. Transport buttons and labels take
     * the active color; the shuffle and repeat icons start inactive until their update methods
     * retint them by mode.
     */
    private void applyToolbarColors(int accentColor) {

        // If the theme attribute does not resolve, activeColor keeps its previous value.
        if(accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                Context toolbatTextColor = ThemeUtils.getThemedContext(this,
                    toolbarTheme);
                activeColor = ThemeUtils.getTextColor(toolbatTextColor);
            }
        }
        else {
            activeColor = accentColor;
        }
        // Without a toolbar theme the inactive color equals the active one.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            Context toolbatTextColor = ThemeUtils.getThemedContext(this,
                    toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(toolbatTextColor,
                    activeColor);
        }

        ImageView button = (ImageView)
                findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)
                findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)
                findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)
                findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        button = (ImageView)
                findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)
                findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)
                findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    private void refreshPlayerState() {
        // Re-found on every call because onStop clears the field; a layout without a seek bar
        // skips everything.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service holds this playlist, whatever its
            // playback state.
            boolean enableTracker = audioService != null && isPlaylistPlaying();
            // A new listener is installed on each refresh. User drags seek the service only while
            // this playlist is still the service's, and the time label follows the drag either
            // way.
            SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, final int seekPosition, boolean
                    fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            };

            if (enableTracker) {
                seekBar.setEnabled(true);
                // An unprepared service gets no duration yet, so the bar is simply set to 0.
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    int seekPosition;
                    String text;

                    seekBar.setMax(duration);
                    // Only a null titleView takes the service text; playTrack clears titleView for
                    // exactly this purpose.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    duration = audioService.getDuration();
                    // A duration of -1 shows as "0:00".
                    text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(text);
                    // The one-second progress loop starts only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, even when it is stopped or
     * paused.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService
                .getPlaylist());
    }

    /**
     * With no menu item yet, it only records progressActive = true for onCreateOptionsMenu to
     * replay. With an item, it expands the action view and sets progressActive to false.
     */
    private void toggleRefreshItem() {
        boolean visible = refreshItem == null ? true: false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        progressActive = visible;
    }

    /**
     * Collapses the refresh action view if present and always clears progressActive, so a later
     * onCreateOptionsMenu does not replay old progress.
     */
    private void startRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }
}
