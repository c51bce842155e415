/*
 * Runs a playlist screen for bundled audio tracks: it builds a Playlist from resource arrays, or
 * loads or expands one through Audio230304_PlaylistManager, shows it in a RecyclerView and hands
 * playback to a bound AudioService, while a second binding reaches AudioCacheService. Control runs
 * from button clicks, list clicks and context-menu choices into service intents or direct service
 * calls. Three broadcast receivers bring the results back to the title, seek bar, play and pause
 * buttons and list rows. The activity's playlist and the service's playlist are compared with
 * matches, isEqualTo and hasSameOrder before the service copy is replaced, and shuffle and repeat
 * modes persist in shared preferences that getShuffleMode and getRepeatMode read back. Setting a
 * track as ringtone, notification or alarm sound goes through a write-settings check and a
 * storage-permission step, whose pending state sits in permissionRequestCode and
 * permissionTrackIndex.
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

import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.RepeatMode;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The same instance serves as click listener for the control buttons and as both item-click and
 * context-menu listener for the list, which is why refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio230304 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * Context-menu group IDs. onCreateContextMenu stores the track index as the item ID and the
     * action as the group, so onContextItemSelected can recover both from one MenuItem. The
     * ringtone, notification and alarm values 1, 2 and 3 also come back as permission request
     * codes, because setRingtoneWithPermission passes its ringtone type straight to
     * requestPermissions and onRequestPermissionsResult switches on these constants.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    /**
     * The cache, play, pause, stop, restart and delete groups have handlers in
     * onContextItemSelected; onCreateContextMenu itself adds only the track info, ringtone,
     * notification, alarm and share entries.
     */
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_INSERT = 11;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_INSERT_DONT_PLAY = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_CLEAN = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_ID_CACHE_DELETE = 19;

    /**
     * File name handed to AudioCacheService.requestSave as soon as the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio230304_cache.dat";

    /**
     * Keys in the getPrefs file. Values are enum names written by setShuffleMode and setRepeatMode
     * and parsed back with valueOf, so a renamed enum constant would make the stored value
     * unreadable.
     */
    private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * IDs for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: the
     * finished track info view and the indeterminate progress shown while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the key "material".
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background color of the controls bar, set only when onToolbarSwatchReady receives a color
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared against the no-track string to decide whether a Stopped or
     * now-playing broadcast blanks the title.
     */
    private String statusText;
    /**
     * Assigned when the service connects and cleared only in onDestroy, not on unbind, so a
     * non-null value does not prove the binding is live; serviceBound records that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect callback and onStop's unbind; onStart binds again
     * only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time DIALOG_TRACK_INFO is created. The trackInfo* strings below are what
     * onPrepareDialog writes into it; setTrackInfo fills them and onSaveInstanceState and onCreate
     * carry them across recreation.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose and start
     * the fetch; showTrackInfo or a cancel clears it. It is saved as a parcelable, and a restored
     * value makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch failed. isNewBadHtml compares against it,
     * so a stream that failed once is shown with empty info instead of being queried again.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays describe a playlist the manager must expand; chosen in onCreate and
     * used by onRestart and onStop to reload or save through the manager.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start with no saved state. Whichever of onServiceConnected and
     * refreshList first sees both a playlist and a service may play track 0, then clears it, so
     * auto-start happens at most once per creation.
     */
    private boolean pendingAutoStart;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu has not been built or the
     * refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before refreshItem existed;
     * onCreateOptionsMenu replays startRefreshAnimation once it finds the item. Saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. Its OK and cancel handlers clear it, and onCreate
     * uses a restored true value to request a playlist load with zero max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private LoadTask cacheLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with AppColors.getDefaultColor, and the share fallback
     * text uses the label AppColors gives for this color.
     */
    int accentColor = -1;

    /**
     * Pending ringtone request: the menu type 1, 2 or 3 and the track index, or -1 for none. They
     * survive the rationale dialog, the system permission prompt and the write-settings screen,
     * and every exit path resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by setAccentColors. Indicators use inactiveColor when their mode is
     * off and activeColor when on.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBinding is set when bindService is called and cleared only in onStop; together with
     * serviceBound it stops onStart from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches for the context and options menus. onCreateContextMenu and
     * onContextItemSelected both check the first four, the ringtone entry additionally needs
     * canUseRingtone, and shareInActionBar decides in onCreateOptionsMenu whether the share action
     * is kept at all.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;

    /**
     * Which visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the two playlists, applies a pending
     * auto-start and redraws the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service, so from here on the activity calls
            // AudioService methods directly instead of only sending intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled; if the service was on another playlist,
            // isPlaylistActive is false here and the seek bar stays disabled until a later update.
            updateSeekBar();

            // A service already paused when the activity attaches gets the blinking time display
            // at once, as a Paused broadcast would give.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            // A non-empty service playlist that matches this one is adopted, so activity, adapter
            // and service share one Playlist object with the service's order and current index; a
            // non-matching one is left alone. Only a missing or empty service playlist is replaced
            // by the activity's.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // startIndex and autoplay are reset whenever the service keeps or receives
                        // this playlist here, the same pair of calls playTrack makes before it
                        // sends a play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-start plays track 0 only when the service is stopped, or is paused on some
                // other playlist, so a paused session of this same list keeps its place.
                if (pendingAutoStart)
                {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlist.matches(audioService.getPlaylist()))))
                    {
                        playTrack(0);
                    }
                    pendingAutoStart = false;
                }
            }

            // Indicators come from the saved preferences, not from the service's playlist.
            syncControls();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; connecting is enough to ask it to save under
     * CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestSave(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the cache load task reference along with the bound flag.
            cacheLoadTask = null;
        }
    };

    // Toggles the current time view to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, rescheduling itself on the seek bar. It
     * stops as soon as the service is not playing or the bar or service is null, and updateSeekBar
     * schedules it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 is treated as no position: it still goes to the bar, but the time text
                    // shows 0:00 instead of a formatted -1.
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
                    {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Redraws both mode indicators from the stored preferences.
     */
    private void syncControls()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230304_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio230304.parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the banner into the same contentAdLayout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * typeColor -1 means no swatch color, so the controls bar keeps its background; accent colors
     * are applied either way, and an accentColor of -1 makes setAccentColors fall back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int typeColor, int accentColor) {
        if (typeColor != -1) {
            this.toolbarColor = typeColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.setAccentColors(accentColor);
    }

    /**
     * Called each time the menu is about to show, so the checked submenu entries always follow the
     * saved modes. Any shuffle mode other than SEQUENTIAL checks "on"; any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu modeList;
        MenuItem modeItem;
        int modeItemId;
        if (shuffleModeItem != null) {
            modeList = shuffleModeItem.getSubMenu();
            if (modeList != null) {
                modeItemId = R.id.shuffle_mode_off;
                if (this.getShuffleMode() != ShuffleMode.SEQUENTIAL) {
                    modeItemId = R.id.shuffle_mode_on;
                }

                modeItem = modeList.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            modeList = repeatModeItem.getSubMenu();
            if (modeList != null) {
                modeItemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                modeItem = modeList.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives results from Audio230304_PlaylistManager. A loaded or expanded playlist replaces
     * the activity's, keeps the repeat and shuffle modes from preferences, and goes to the service
     * only if the service held no playlist or a matching one before the swap.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncd = false;
                // Checked before this.playlist is replaced, so the service is compared against the
                // list the screen showed until now.
                if ((Audio230304.this.audioService != null) && ((Audio230304.this.audioService.getPlaylist() == null) || (Audio230304.this.audioService.getPlaylist().matches(Audio230304.this.playlist)))) {
                    syncd = true;
                }

                RepeatMode repeatMode = Audio230304.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio230304.this.getShuffleMode();

                // The manager publishes its result through a static holder rather than the intent,
                // so the playlist is read from there.
                Playlist newPlaylist = Audio230304_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio230304.this.playlist = newPlaylist;
                    Audio230304.this.playlist.repeatMode = repeatMode;
                    Audio230304.this.playlist.shuffleMode = shuffleMode;

                    // syncPlaylist copies the current index and playback state from the service,
                    // refreshList rebinds the adapter and restores the scroll position,
                    // syncControls redraws the indicators, and savePlaylistToFile asks the manager
                    // to persist the list.
                    Audio230304.this.syncPlaylist(Audio230304.this.playlist);
                    Audio230304.this.refreshList();
                    Audio230304.this.syncControls();
                    Audio230304.this.savePlaylistToFile();

                    if (syncd)
                    {
                        // Repeated here because syncPlaylist returns without handing the list over
                        // when the service's playlist does not match it.
                        Audio230304.this.audioService.setPlaylist(Audio230304.this.playlist);
                        Audio230304.this.audioService.startIndex = 0;
                    }

                    Audio230304.this.updateSeekBar();

                    // A paused session of this playlist gets the blinking time display, as in
                    // onServiceConnected.
                    if (Audio230304.this.audioService != null)
                    {
                        if (Audio230304.this.isPlaylistActive())
                        {
                            if (Audio230304.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                Audio230304.this.startBlink();
                            }
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved to load, so the playlist is expanded from the resource arrays;
                // that reply arrives as PLAYLIST_EXPANDED or ERROR.
                Audio230304.this.expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but without a save, since expandPlaylist already
                // asks the manager to save after expanding, and without the seek bar and blink
                // update.
                boolean syncd = false;
                if ((Audio230304.this.audioService != null) && ((Audio230304.this.audioService.getPlaylist() == null) || (Audio230304.this.audioService.getPlaylist().matches(Audio230304.this.playlist)))) {
                    syncd = true;
                }

                RepeatMode repeatMode = Audio230304.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio230304.this.getShuffleMode();

                Playlist newPlaylist = Audio230304_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    Audio230304.this.playlist = newPlaylist;
                    Audio230304.this.playlist.repeatMode = repeatMode;
                    Audio230304.this.playlist.shuffleMode = shuffleMode;

                    Audio230304.this.syncPlaylist(Audio230304.this.playlist);
                    Audio230304.this.refreshList();
                    Audio230304.this.syncControls();

                    if (syncd)
                    {
                        Audio230304.this.audioService.setPlaylist(Audio230304.this.playlist);
                        Audio230304.this.audioService.startIndex = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner started by expandPlaylist
                // always ends.
                Audio230304.this.stopRefreshAnimation();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds a PlaylistStatus name; a missing extra is ignored, and text that
                // is not a constant name makes valueOf throw. Only ERROR_EXPANDING has an effect,
                // ending the refresh spinner.
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }

                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_LOADING:
                        return;
                    case ERROR_SAVING:
                        return;
                    case ERROR_EXPANDING:
                        Audio230304.this.stopRefreshAnimation();
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * True only when the service is present and its playlist matches the one this screen shows;
     * controls and broadcasts act on the service only then.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (this.playlist != null) && (this.playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Receives playback broadcasts from AudioService. Every broadcast is dropped while the service
     * plays another playlist, so the controls only ever show this screen's tracks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and puts
                    // the progress back to 0:00.
                    case Preparing:
                        if (Audio230304.this.audioService != null)
                            Audio230304.this.setTrackTitle(Audio230304.this.audioService.getNowPlayingText());

                        Audio230304.this.updatePlayPause(true);
                        Audio230304.this.stopBlink();
                        if (Audio230304.this.seekBar != null)
                            Audio230304.this.seekBar.setProgress(0);

                        Audio230304.this.setCurrentTime("0:00");
                        break;
                    // Stopped blanks the title only when it shows something other than the
                    // no-track text, so that placeholder stays.
                    case Stopped:
                        Audio230304.this.resetProgress();
                        Audio230304.this.updatePlayPause(false);
                        Audio230304.this.stopBlink();
                        if ((Audio230304.this.statusText != null) &&
                                (!Audio230304.this.statusText.equals(Audio230304.this.getString(R.string.no_track))))
                        {
                            Audio230304.this.setTrackTitle("");
                        }

                        break;
                    case Playing:
                        Audio230304.this.updateSeekBar();
                        Audio230304.this.updatePlayPause(true);
                        Audio230304.this.stopBlink();
                        break;

                    case Paused:
                        Audio230304.this.updatePlayPause(false);
                        Audio230304.this.startBlink();
                        break;

                    default:
                        break;
                }

                // List rows are redrawn after each state change.
                RecyclerView.Adapter adapter = Audio230304.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio230304.this.seekBar != null) {
                    int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    Audio230304.this.seekBar.setProgress(position);
                    Audio230304.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else {
                // An empty or missing text becomes the no-track string. While stopped, a real
                // title is blanked unless the current title is null or already the no-track
                // string.
                if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = Audio230304.this.getString(R.string.no_track);
                    } else {
                        if ((Audio230304.this.audioService != null) &&
                                (Audio230304.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                                (Audio230304.this.statusText != null) &&
                                (!Audio230304.this.statusText.equals(Audio230304.this.getString(R.string.no_track))))
                        {
                            nowPlayingText = "";
                        }
                    }
                    Audio230304.this.setTrackTitle(nowPlayingText);
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title text; a broadcast without a message changes
                    // nothing.
                    String error = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        Audio230304.this.setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index plays that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
        {
            return;
        }

        this.playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * When both buttons exist, exactly one is visible: pause while this screen's playlist is
     * playing, play otherwise. A playing flag for some other playlist still shows play. Both
     * buttons are found lazily and cached.
     */
    private void updatePlayPause(boolean playing) {
        boolean playingMine = (playing) && (this.isPlaylistActive());

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            if (playingMine)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            if (playingMine)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compares by reference with TrackInfo2.empty(), which the error paths pass in. Real info
     * yields a title plus a multi-line status block: online or offline, then current and unique
     * listeners, peak listeners, max listeners and bitrate, each on its own line. Artist, album
     * and year are always blanked, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        if ((info != null) && (info != TrackInfo2.empty()))
        {
            String separator = System.getProperty("line.separator");
            // getSongTitle() is never null. With a song title, the title becomes the track
            // title, two line separators, then the song title, for example "Song\n\nLive stream".
            if (info.getSongTitle().length() > 0)
            {
                this.trackInfoTitle = (item.title + separator + separator + info.getSongTitle());
            }
            else
            {
                this.trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();

            builder.append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));

            builder.append(separator).append(this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }));

            builder.append(separator).append(this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }));

            builder.append(separator).append(this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }));

            builder.append(separator).append(this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }));

            this.trackInfoShoutcast = builder.toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears trackInfoTask and pendingItem first, so a later save no longer records a fetch in
     * progress, then does the dialog work through handler: the progress dialog is removed, the
     * fields are filled and the info dialog opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio230304.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio230304.this.setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button already has and only tints it active; SEQUENTIAL
     * and any other mode reset the drawable and tint it inactive.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode, and indicator.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        // The activity's list is shuffled first; the service's list is shuffled only if it does
        // not already have the same order as that list. Switching to SEQUENTIAL only records the
        // mode and does not reorder either list here.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if ((mode == ShuffleMode.SHUFFLE) &&
                    ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
            {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after.
                editor.putString(PREFS_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            this.showToast(toastText);
        }
    }

    /**
     * OFF and ONE_TRACK differ in drawable and tint; ALL_TRACKS shows the plain repeat drawable
     * and ends with activeColor, since the last setColorFilter call is the one that stays.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode, and indicator.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        // The service is told before the activity's playlist; both are skipped when null, but the
        // indicator and preference still change.
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored, as getRepeatMode expects for valueOf.
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
        {
            this.showToast(toastText);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0))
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
     * One listener serves both buttons, so callers switch on the button code; a back-press cancel
     * goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * -1 means derive: activeColor becomes the toolbar theme's text color, and keeps its previous
     * value if the theme attribute resolves to 0. inactiveColor is a theme-derived variant of
     * activeColor, or equals it without a theme. Playback buttons, title and times take
     * activeColor; both indicators start inactive until updateShuffleIndicator or
     * updateRepeatIndicator retints them.
     */
    private void setAccentColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

    }

    /**
     * type is 1, 2 or 4, the values getTypeLabel accepts. Checks run in order: external storage
     * mounted, playlist present, valid index, item not live, and for type 1 only, canUseRingtone.
     * Each failure shows its own long toast; on success the item, the playlist folder and the type
     * go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds skip the telephony check.
                        if ((this.canUseRingtone()) || (type != 1)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the pending type and index, then offers the system screen for changing system
     * settings for this app package. onActivityResult picks up request code 50 and continues.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
    {
        this.permissionRequestCode = ringtoneType;
        this.permissionTrackIndex = trackIndex;

        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button leaves the pending values set, because the
                            // settings screen result needs them. Any other button clears them
                            // below.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                // Request code 50 is what onActivityResult checks for.
                                Audio230304.this.startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio230304.this.permissionRequestCode = -1;
                                Audio230304.this.permissionTrackIndex = -1;
                                return;
                        }

                        Audio230304.this.permissionRequestCode = -1;
                        Audio230304.this.permissionTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio230304.this.permissionRequestCode = -1;
                        Audio230304.this.permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * ringtoneType is the menu code 1, 2 or 3. With storage permission granted it maps to
     * setAsRingtone's 1, 2 or 4, so code 3 sets an alarm sound with type 4. Without permission,
     * the code itself is the permission request code, and the pending fields stay set until a
     * dialog button, cancel or the permission result clears them.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex)
    {
        this.permissionRequestCode = ringtoneType;
        this.permissionTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // A rationale dialog comes first when the system says one is due; its OK button makes
            // the same request using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio230304.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio230304.this.permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio230304.this.permissionRequestCode = -1;
                                        Audio230304.this.permissionTrackIndex = -1;
                                        return;
                                }

                                Audio230304.this.permissionRequestCode = -1;
                                Audio230304.this.permissionTrackIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio230304.this.permissionRequestCode = -1;
                                Audio230304.this.permissionTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No rationale due: the system prompt is requested at once, keyed by the ringtone
                // type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
            }
        }
        else
        {
            switch (ringtoneType)
            {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }

            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Codes 1, 2 and 3 map to setAsRingtone types 1, 2 and 4 for the stored track index. An empty
     * grantResults, as when the prompt is dismissed, sets nothing. The pending fields are reset
     * for every request code, including ones passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    this.setAsRingtone(this.permissionTrackIndex, 1);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.permissionTrackIndex, 2);
                }
                break;

            case CONTEXT_MENU_GROUP_ID_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsRingtone(this.permissionTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of the write-settings screen. The result code is ignored and canWriteSettings
        // decides; with permission and a complete pending request, the flow moves on to the
        // storage permission step, otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1))
                {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds the controls and list, restores saved fields, then chooses where the playlist comes
     * from. Saved fields are restored before that choice because showingTrackInfo and the restored
     * pending item affect the load age, and pendingAutoStart is set before refreshList may use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean hasTrackInfo = false;

        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio230304_activity_title);
        // The controls bar arrives as a ViewStub that is inflated with the music_controls layout;
        // if inflating yields no view the stub is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id it declares instead of having one
            // set here.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev = (ImageButton) this.findViewById(R.id.prev);
        if (btnPrev != null)
        {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) this.findViewById(R.id.next);
        if (btnNext != null)
        {
            btnNext.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null)
        {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null)
        {
            buttonRepeat.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1)
        {
            this.accentColor = AppColors.getDefaultColor(this);
        }
        // Keys here must match those written in onSaveInstanceState, spelling included.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                hasTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes back into the title view straight away.
            if (this.statusText != null)
            {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingAutoStart = (savedInstanceState == null);
        // While the manager is already loading or expanding, no new request is started; the
        // running one answers through PlaylistManagerReceiver.
        if (!Audio230304_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230304_track_types, R.array.Audio230304_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Passed as MAX_AGE_MILLISECS: 0 when the track info dialog is showing or pending,
                // else 86400000 ms, which is 24 hours.
                long maxAppTimeForNoExpand = ((this.showingTrackInfo) || (hasTrackInfo)) ? 0L : 86400000L;
                this.startPlaylistLoad(maxAppTimeForNoExpand);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the files, titles,
                // descriptions and types arrays, with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Audio230304/playlist_712534_617121_230304";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio230304_track_files, R.array.Audio230304_track_titles, R.array.Audio230304_track_descriptions, R.array.Audio230304_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();

                this.refreshList();
            }

        }
        else
        {
            // On a fresh start the expandable flag is recomputed so the refresh action can appear;
            // after recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230304_track_types, R.array.Audio230304_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Audio230304_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // Starts from theme-derived colors; onToolbarSwatchReady may replace them later.
        this.setAccentColors(-1);
    }

    /**
     * Both dialogs are created once per ID by the managed-dialog mechanism and refilled in
     * onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a later save does not
                                // record the dialog as open.
                                Audio230304.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                Audio230304.this.showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and drops the pending
                // item, so no info dialog follows.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio230304.this.trackInfoTask != null)
                        {
                            Audio230304.this.trackInfoTask.cancel(true);
                            Audio230304.this.trackInfoTask = null;
                            Audio230304.this.pendingItem = null;
                            Audio230304.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing. The info dialog is only filled while showingTrackInfo is set; the
     * progress dialog is where the fetch for pendingItem actually starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Every section below pairs a heading, a divider and a text view, all shown when
                // the field has text and all gone when it is null or empty.
                if ((this.showingTrackInfo) && (this.trackInfoView != null))
                {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty title falls back to the track_has_no_title string.
                        titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    View artistTitle = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                    {
                        if (artistTitle != null)
                            artistTitle.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(this.trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (artistTitle != null)
                            artistTitle.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumTitle = this.trackInfoView.findViewById(R.id.album_heading);

                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);

                    TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                    {
                        if (albumTitle != null)
                            albumTitle.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(this.trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (albumTitle != null)
                            albumTitle.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearTitle = this.trackInfoView.findViewById(R.id.year_heading);

                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);

                    TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                    {
                        if (yearTitle != null)
                            yearTitle.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(this.trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (yearTitle != null)
                            yearTitle.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastTitle = this.trackInfoView.findViewById(R.id.shoutcast_heading);

                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastTitle != null)
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(this.trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (shoutcastTitle != null)
                            shoutcastTitle.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }
                    View descriptionTitle = this.trackInfoView.findViewById(R.id.description_heading);

                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                    {
                        if (descriptionTitle != null)
                            descriptionTitle.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(this.trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog has laid out its content.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, Audio230304.this.trackInfoScrollY);
                                    }
                                });
                            }

                        }

                    }
                    else
                    {
                        if (descriptionTitle != null)
                            descriptionTitle.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }

                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Three fetch paths: live items use StreamMetadataTask on the uri, assets use
                // AssetInfoTask on an opened file descriptor, and everything else uses
                // FileInfoTask on the uri. The task is stored so a cancel can stop it.
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    // A live stream whose uri equals lastBadHtml is not queried again; its info
                    // dialog opens at once with empty info.
                    if (item.type.isLive())
                    {
                        if (this.isNewBadHtml(item.uri))
                        {
                            this.pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public final void onTrackInfo(TrackInfo2 info)
                                {
                                    Audio230304.this.showTrackInfo(item, info);
                                }

                                @Override
                                public final void onTrackInfoError(String uri, Exception e)
                                {
                                    // Remembering the uri makes isNewBadHtml reject this stream on
                                    // the next request.
                                    Audio230304.this.lastBadHtml = uri;
                                    Audio230304.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }

                        this.showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    this.pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo2 info)
                        {
                            Audio230304.this.showTrackInfo(item, info);
                        }

                        @Override
                        public final void onTrackInfoError(String uri, Exception e)
                        {
                            Audio230304.this.showTrackInfo(item, TrackInfo2.empty());
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;
                        try
                        {
                            // Asset paths are prefixed with the playlist folder when one is set:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; with a null or
                            // empty folder "a.mp3" is opened as is.
                            String basePath = item.uri;
                            String assetPath = this.playlist != null ? this.playlist.folder : null;
                            String path = ((assetPath != null) && (!"".equals(assetPath))) ? assetPath + "/" + basePath : basePath;

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            this.trackInfoTask = null;

                            this.pendingItem = null;

                            if (this.handler != null)
                            {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio230304.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        Audio230304.this.showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    FileInfoTask task = new FileInfoTask(listener);
                    this.trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed after this preparation finishes.
                if (this.handler != null)
                {
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio230304.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                break;
            }
        }
    }

    /**
     * Before Android M no separate grant was needed to write system settings, so it always returns
     * true there.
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
     * True only when the cache service is bound, the uri is non-empty and the cache service's path
     * for it exists as a file.
     */
    private boolean isCachedFile(String sourceUri)
    {
        if ((this.audioCacheService != null) && (sourceUri != null) && (sourceUri.length() > 0))
        {
            String fileName = this.audioCacheService.getFilePath(sourceUri);
            if (new File(fileName).exists())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True for a non-null uri other than the last one that failed; null gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        if ((html != null) && (!html.equals(this.lastBadHtml)))
        {
            return true;
        }

        return false;
    }

    private boolean canUseRingtone()
    {
        // If there is no telephony service at all, the device is treated as able to take a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. Each call also
     * scrolls to the saved list position and may apply the pending auto-start.
     */
    private void refreshList() {
        if (this.recyclerView != null)
        {
            if (this.recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio230304);

                this.recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is private to this activity, unlike the shared file getPrefs returns.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                // "listIndex" is written by savePosition into the same getPreferences(Context.MODE_PRIVATE) file. It
                // defaults to the top of the list.
                int scrollPosition = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null)
                {
                    this.layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if ((this.pendingAutoStart) && (this.playlist != null) && (this.audioService != null))
            {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Track 0 auto-plays only if the service is stopped, or if it is paused on
                // another playlist. The flag is cleared either way once both playlist and service
                // exist.
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
                {
                    this.playTrack(0);
                }
                this.pendingAutoStart = false;
            }
        }
    }

    /**
     * A named file, so the saved modes are shared by any code that opens the same name, not only
     * by this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The preference default is OFF, so whenever prefs exist the mode is non-null and the playlist
     * and service fallbacks are not reached. A stored string that is not a RepeatMode name makes
     * valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String value = prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name());

            mode = RepeatMode.valueOf(value);
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getRepeatMode();
            }

            mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String value = prefs.getString(PREFS_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());

            mode = ShuffleMode.valueOf(value);
        }

        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }

            mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * With a title, the text is "title (artist, album, year)" using only the parts present, then a
     * space and the uri when the item has a url. Example: title "Song", no artist, album "B", year
     * "2001" gives "Song (B, 2001)". Without a title it falls back to the uri. The result is
     * always wrapped in the listening_to format.
     */
    private String getListeningText(AudioItem item)
    {
        String listeningText = "";

        if (item != null)
        {
            String songTitle = item.title;

            if ((songTitle != null) && (songTitle.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if ((haveArtist) || (haveAlbum) || (haveYear))
                {
                    listeningText = songTitle + " (";
                    if (haveArtist)
                    {
                        listeningText = listeningText + artist;
                        if (haveAlbum)
                        {
                            listeningText = listeningText + ", " + album;
                        }
                        if (haveYear)
                        {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        listeningText = listeningText + album;
                        if (haveYear)
                        {
                            listeningText = listeningText + ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        listeningText = listeningText + year;
                    }

                    listeningText = listeningText + ")";
                }
                else
                {
                    listeningText = songTitle;
                }

                if (item.hasUrl())
                {
                    if (listeningText.length() > 0)
                    {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + item.uri;
                }
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                listeningText = item.uri;
            }
        }

        return this.getString(R.string.listening_to, new Object[] { listeningText });
    }

    /**
     * Seeds the manager's static current playlist with one built from the playlist id, current
     * modes and class name, then asks it to expand from the four resource arrays and save the
     * result to Audio230304_playlist.json. The reply arrives as PLAYLIST_EXPANDED or ERROR, and
     * the refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio230304_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio230304/playlist_712534_617121_230304";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();

        Audio230304_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230304_track_files);

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230304_track_titles);

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230304_track_descriptions);

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230304_track_types);

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230304_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.startRefreshAnimation();
    }

    /**
     * Brings the service's state into the given list and hands the list to the service. When the
     * service's list differs from this.playlist but matches the given one, the index is recovered:
     * the service's current index is kept if it points at the playing item, otherwise the playing
     * item is looked up by identity and then by uri. Example: service index 3 while item 5 plays
     * gives index 5. A non-matching service list stops everything here.
     */
    private void syncPlaylist(Playlist playlist)
    {
        if ((this.audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.matches(playlist))
                    {
                        return;
                    }

                    int newIndex = servicePlaylist.getCurrentIndex();

                    if ((newIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())))
                    {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            newIndex = playlist.indexOf(item);
                            if (newIndex == -1)
                            {
                                newIndex = playlist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(newIndex))
                    {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // Playback state is copied whenever the service has a playlist, also when the two
                // lists are already equal.
                playlist.playbackState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * The playlist goes into the manager's static holder before the SAVE intent is sent, since the
     * manager saves whatever that holder contains.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.action.SAVE", null, this, Audio230304_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230304_playlist.json");
        Audio230304_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to, plus the playback state name and current index when a playlist exists.
     */
    private void savePosition()
    {
        if (this.layoutManager != null)
        {
            int itemToSave = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemToSave == -1)
            {
                itemToSave = 0;
            }
            SharedPreferences.Editor editor;
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemToSave);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();

                }
            }
        }
    }

    /**
     * The manager loads Audio230304_playlist.json, given the max age in milliseconds, and answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeNotToExpand)
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.action.LOAD", null, this, Audio230304_PlaylistManager.class);

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230304_playlist.json");

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeNotToExpand);

        this.startService(intent);
    }

    /**
     * Forces the time view visible, since the timer may stop during an invisible phase.
     */
    private void stopBlink()
    {
        if ((this.blinkTimer != null) && (this.currentTimeView != null))
        {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (this.blinkTimer != null)
        {
            this.blinkTimer.start();
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        boolean waitForActionBar;
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            waitForActionBar = false;
        }
        else
        {
            waitForActionBar = true;
        }

        this.startProgressWhenReady = waitForActionBar;
    }

    private void stopRefreshAnimation()
    {

        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title)
    {
        this.statusText = title;

        if (this.titleView == null)
        {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    private void setTotalTime(String timeText)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * The seek bar is found lazily because onStop drops the cached reference.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * screen's playlist; then max becomes the duration, progress and time come from the position,
     * -1 values show 0:00, and the once-a-second updater is scheduled while playing. The change
     * listener is reinstalled on each call.
     */
    private void updateSeekBar()
    {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            if ((this.audioService != null) && (this.isPlaylistActive()))
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared())
                {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // A null titleView, as set by playTrack and onStop, means the title is
                    // refetched from the service.
                    if (this.titleView == null)
                    {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String positionText = "0:00";
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTime(positionText);
                    int duration = this.audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1)
                    {
                        durationText = TimeFormatter.format(duration);
                    }

                    this.setTotalTime(durationText);
                    if (this.audioService.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; the service seeks only while it plays this
                        // playlist, but the time text follows the drag either way.
                        if ((fromUser) && (Audio230304.this.audioService != null))
                        {
                            if (Audio230304.this.isPlaylistActive())
                            {
                                Audio230304.this.audioService.seekTo(progress);
                            }
                            Audio230304.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                this.updatePlayPause(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the service this playlist and starts it at the current index, or 0 without a
     * playlist. Prev and next go to the service while its playlist is active; otherwise they only
     * move this playlist's current index and redraw the list without playing. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                this.startService(intent);

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistActive())
            {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.previous();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null)
            {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (this.getShuffleMode() == ShuffleMode.SEQUENTIAL)
            {
                this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            switch (this.getRepeatMode())
            {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Menu entries appear only for a valid index. Each entry's ID is the track index and its group
     * is the action, so the selection handler can recover both. The track info entry needs a
     * non-null item; the others depend on the feature switches.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        Playlist playlist = this.playlist;
        if ((playlist != null) && (playlist.isValidIndex(index)))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((this.ringtoneEnabled) && (this.canUseRingtone()))
            {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item ID of -1 did not come from the track context menu and goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        switch (groupId)
        {
            case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                if (this.playlist != null)
                {
                    AudioItem contextItem = this.playlist.getItem(index);
                    if (contextItem != null)
                    {
                        contextItem.type.isLive();
                        // Only pendingItem is set here; onPrepareDialog starts the matching fetch
                        // when the progress dialog shows.
                        this.pendingItem = contextItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                // Without the write-settings grant the user is first sent to the settings screen;
                // with it, the flow goes straight to the storage permission step.
                if (this.ringtoneEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneWithPermission(1, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if (this.notificationEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneWithPermission(2, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_ALARM:
                if (this.alarmEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneWithPermission(3, index);
                    }
                    else
                    {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_SHARE:
                if (this.shareEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        AudioItem contextItem = this.playlist.getItem(index);
                        if (contextItem != null)
                        {
                            String listeningText = this.getListeningText(contextItem);
                            // The share text falls back to a listening_to line built from the
                            // label of accentColor.
                            if (listeningText.length() == 0)
                            {
                                listeningText = this.getString(R.string.listening_to, new Object[] { AppColors.getLabel(this, this.accentColor) });
                            }
                            intent = new Intent("android.intent.action.SEND");

                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningText);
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
                        this.startActivity(intent);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_CACHE_INSERT:
                if (this.playlist != null)
                {
                    AudioItem contextItem = this.playlist.getItem(index);

                    if ((contextItem != null) && (contextItem.isCacheable()) && (!contextItem.type.isLive()))
                    {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with autoplay set starts the service. Live and non-cacheable items are
                        // skipped.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(contextItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", contextItem.uri);

                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);

                            this.startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_CACHE_INSERT_DONT_PLAY:
                if (this.playlist != null)
                {
                    AudioItem contextItem = this.playlist.getItem(index);
                    if ((contextItem != null) && (contextItem.isCacheable()) && (!contextItem.type.isLive()))
                    {
                        // Same as the insert case, but autoplay is false on both paths.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(contextItem.uri, false, false);
                            return true;
                        }
                        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", contextItem.uri);

                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);

                        this.startService(intent);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_CACHE_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem contextItem = this.playlist.getItem(index);
                    if (contextItem != null)
                    {
                        this.audioCacheService.cancelDownload(contextItem.uri);
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_PLAY:
            case CONTEXT_MENU_GROUP_ID_PLAY_CLEAN:
                this.playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the current track of a playlist the service is playing,
            // never on another row.
            case CONTEXT_MENU_GROUP_ID_PAUSE:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);

                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());

                    this.startService(intent);
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_STOP:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());

                    this.startService(intent);
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_RESTART:
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean changed = false;

                    // The current track of the active playlist is sought back to 0 and its cache
                    // version reset. Any other row only has its cache version reset, and only when
                    // the cache service is bound.
                    if ((this.playlist.matches(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setItemVersion(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setItemVersion(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_GROUP_ID_CACHE_DELETE:
                if (this.playlist != null)
                {
                    AudioItem contextItem = this.playlist.getItem(index);
                    if (contextItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the uri.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCachedFile(contextItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", contextItem.uri);

                        this.startService(intent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets the current index and reads the item from the adapter, so refreshList must have created
     * the adapter first. With a service, it sends a play intent for the index; when not yet bound
     * it also binds with that intent, otherwise it refreshes the seek bar at once.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);

            this.startService(intent);

            // Cleared so the next updateSeekBar fetches the title from the service.
            this.titleView = null;

            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Accepts only the setAsRingtone types 1, 2 and 4; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int formatResId;
        switch (ringtoneType) {
            case 1:
                formatResId = R.string.ringtone;
                break;
            case 2:
                formatResId = R.string.notification_sound;
                break;
            case 4:
                formatResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(formatResId);
    }

    /**
     * Repeat entries count as handled only when a playlist exists; the shuffle entries change the
     * mode but still pass the item to the base class. goto_current_track only shows the
     * no-current-track toast. Refresh saves the scroll position before expanding so the list
     * returns to the same place.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String listeningText = "";

                // With a prepared service, the text is listening_to with the now-playing title,
                // unless that is empty or the no-track string, followed by the current item's url.
                // Without one, it is built from the playlist's current item when an index is set.
                if ((this.audioService != null) && (this.audioService.isPrepared()))
                {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track))))
                    {
                        listeningText = this.getString(R.string.listening_to, new Object[] { title });
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasUrl()))
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    listeningText = this.getListeningText(this.playlist.getCurrentItem());
                }

                if (listeningText.length() == 0)
                {
                    listeningText = this.getString(R.string.listening_to, new Object[] { AppColors.getLabel(this, this.accentColor) });
                }

                Intent intent = new Intent("android.intent.action.SEND");

                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningText);
                this.startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Share is kept only when shareInActionBar is set, and then always shown as an icon. Refresh
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareInActionBar)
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

        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The list position is saved whenever the screen leaves the foreground, so refreshList can
     * restore it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    /**
     * Expandable playlists are brought up to date on return: a manager status of EXPANDED expands
     * again, SAVED reloads the file with a 24-hour max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio230304_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The dialog's scroll offset is read only while the
     * info dialog is showing; otherwise the previous trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if ((this.pendingItem != null))
        {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three receivers when they are not already bound or
     * registered, then refreshes the seek bar. The service is bound with the START action and
     * player type 0.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice.
        if ((!this.serviceBound) && (!this.serviceBinding))
        {
            this.serviceBinding = true;
            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound turns true only once the connection arrives.
        if (!this.cacheBound)
        {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");

            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");

            // Every filter adds the DEFAULT category alongside its actions.
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
            {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230304.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. Cached views are dropped so
     * they are looked up again after the next onStart, and the refresh spinner is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((this.playlistExpandable) && (!Audio230304_PlaylistManager.isSavingOrExpanding(this)))
        {
            this.savePlaylistToFile();
        }

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound)
        {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound)
        {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null)
        {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshAnimation();
    }

    /**
     * Stops the blink timer, cancels any running info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.blinkTimer.stop();
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Background pass that reconciles cache entries with the playlist and playback state and
     * returns whether anything changed; onPostExecute redraws the list. The audio field must point
     * at the activity before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio230304 audio;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = audio.playlist;
            boolean changed = false;
            boolean playingPlaylist;
            AudioItem currentItem;
            if ((playlist != null) && (audio.audioCacheService != null))
            {
                // purge follows the cache setting, and download follows the auto-download setting.
                boolean purge = CachePreferences.isCacheEnabled();
                boolean download = CachePreferences.isAutoDownloadEnabled();

                if (audio.audioService != null)
                {
                    // The current item is tracked only when the service plays this playlist;
                    // otherwise a placeholder item stands in for comparisons.
                    playingPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    currentItem = playingPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();

                    for (int index = 0; (index < count) && (!isCancelled()); ++index)
                    {
                        AudioItem item = audio.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Flags are cleared when caching is off or the cached file is missing.
                            if (audio.audioCacheService.contains(uri))
                            {
                                CacheItem cachedItem = audio.audioCacheService.getItem(uri);
                                if (cachedItem.flagged)
                                {
                                    if ((!purge) || (!audio.isCachedFile(uri)))
                                    {
                                        audio.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cachedItem.state;

                                // Queued entries are downloaded without autoplay when
                                // auto-download is on, except live or non-cacheable items.
                                if ((download) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable())
                                    {
                                        if (!item.type.isLive())
                                        {
                                            audio.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // Entries still marked playing or streaming that are no longer
                                    // the current track of the active playlist are set to STOPPED.
                                    if ((!playingPlaylist) || (!isCurrentItem))
                                    {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING, PLAYING or PAUSED to match
                            // the service.
                            if (playingPlaylist && isCurrentItem)
                            {
                                if (audio.audioService.isPlaying())
                                {
                                    if (audio.audioService.isStreaming())
                                    {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (audio.audioService.isPaused())
                                {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the flag check runs.
                    int count = audio.playlist.size();
                    for (int index = 0; (index < count) && (!isCancelled()); ++index)
                    {
                        AudioItem item = audio.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            if (audio.audioCacheService.contains(uri))
                            {
                                CacheItem cachedItem = audio.audioCacheService.getItem(uri);
                                if (cachedItem.flagged)
                                {
                                    if ((!purge) || (!audio.isCachedFile(uri)))
                                    {
                                        audio.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null)
            {
                AudioCacheService cacheService = audio.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass finished, something changed and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if ((!isCancelled()) && changed && (audio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
