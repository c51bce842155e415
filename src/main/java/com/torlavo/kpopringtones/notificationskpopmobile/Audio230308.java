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
 * Besides handling the control buttons, the activity is its own PlaylistAdapter listener:
 * updateAdapter passes this three times, so row taps arrive in onItemClick and long presses in
 * onCreateContextMenu.
 */
public class Audio230308 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Context menu group ids only need to be distinct from each other; onContextItemSelected
     * switches on the group id, while every entry's item id carries the playlist index of the
     * long-pressed row.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_QUEUE = 12;
    private static final int MENU_GROUP_UNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_MESSAGE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Permission request codes
    private static final int MY_PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
    /**
     * Request codes 1 to 3 serve as switch keys in setRingtoneWithPermission and
     * onRequestPermissionsResult, which map them to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM respectively.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_ALARM = 3;
    /**
     * Used only to recognise the return from the system write-settings screen in onActivityResult;
     * it must differ from the three storage request codes above.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Theme handling
    int themeId = -1;
    /**
     * Holds the last toolbar swatch color other than -1 from onToolbarSwatchReady, which also
     * paints it onto the music controls layout.
     */
    private int toolbarColor;

    // Service binding
    private AudioService audioService;
    /**
     * True between the cache service's onServiceConnected and either its disconnect or onStop;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Services
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState, restored
     * in onCreate, reset to 0 by showTrackInfo and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings back the track info dialog. showTrackInfo fills them, the saved state carries
     * them across recreation, and onPrepareDialog hides each section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info - background tasks
    AudioItem pendingItem;
    /**
     * The background task currently fetching track info, or null. onDestroy and the progress
     * dialog's cancel listener cancel it, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask pendingTask;

    /**
     * Compared with an item's URI by isNewTrackUrl to decide whether a live stream needs a new
     * metadata fetch; it is saved and restored with the instance state. Being volatile, a write on
     * one thread is visible to reads on others.
     */
    volatile String lastInfoHtml;

    // Playlist and data
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. Whichever of onServiceConnected or
     * updateAdapter first has both a playlist and a bound service uses it to start track 0, then
     * clears it, so auto-play is tried at most once per fresh start.
     */
    private boolean pendingAutoPlay;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Options menu
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needsRefresh;

    // Dialog state
    boolean showingTrackInfo;

    // Permission handling
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index passed from the context menu, not a
     * RingtoneManager type; -1 in either pending field means no ringtone request is waiting.
     */
    private int pendingRingtoneType = -1;

    // Options
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask infoTask;

    /**
     * One Toast is reused by showToast, so a rapid second message replaces the text of the first
     * instead of queueing another toast.
     */
    private Toast toast = null;

    // Colors, appearance
    private int activeColor = 0xdfffffff;
    /**
     * Both colors start equal and hold until applyThemeColors derives them from the toolbar theme;
     * shuffle and repeat indicators use inactiveColor when off and activeColor when on.
     */
    private int inactiveColor = 0xdfffffff;

    // Service
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared in onStop, so a second onStart arriving before
     * onServiceConnected does not bind twice.
     */
    private boolean serviceBindRequested = false;

    // Context menu and options menu features
    private boolean allowRingtone = true;
    /**
     * These flags gate both the context menu entries and their handlers; with the values set here,
     * ringtone, notification and alarm entries are offered and the share entry is not.
     */
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;

    // Animation
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from dialog and task callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();

    // Rotation
    private int lastRotation = -1;

    // Play/Pause buttons
    private ImageButton playButton;
    /**
     * Play and pause are looked up lazily and toggled by updatePlayPauseButtons so that exactly
     * one of them is visible whenever both exist.
     */
    private ImageButton pauseButton;

    // Controls
    private SeekBar seekBar;
    /**
     * Besides showing elapsed time, this view is blinked by the blinker while playback is paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Status text
    private String statusText;

    /**
     * Binding callbacks for AudioService. onServiceConnected unwraps the service from the
     * ServiceBinder's reference, enables the seek bar, reconciles the two playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Get the service and enable buttons
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;
            // audioService and serviceBound must already be set here, because setupSeekBar
            // disables the bar when no service is known.
            setupSeekBar();

            // This matches the Paused branch of AudioServiceReceiver: the blinker is started when
            // connecting to a paused service.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service that is already paused when the activity connects gets the same
                // blinking time display the Paused broadcast would start.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // See whether the service should get the latest playlist
            if (playlist != null && audioService != null) {
                // Three outcomes: a non-empty service list that matches replaces the activity's
                // list, keeping the service's current index and state; a null or empty service
                // list is replaced by the activity's list; a non-empty list that does not match
                // leaves both untouched.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        // The service's playlist has matching tracks,
                        // so the activity uses the service's playlist.
                        playlist = serviceList;

                        // Each time the activity hands over or adopts a playlist it resets the
                        // service's start index to 0 and turns auto-play off, leaving playback
                        // starts to explicit play requests.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Update the adapter in case the new list has different content
                        // than the one that the activity already had.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may still hold the activity's earlier list object, so it is
                        // pointed at the adopted one.
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // The service itself didn't have a list yet, so use the one
                    // from the activity.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A fresh start plays the first track once the service is bound, but only if the
                // activity already has a list at that point, and under the same rule as in
                // updateAdapter.
                if (pendingAutoPlay) {
                    // Because && binds tighter than ||, this reads isStopped() || (isPaused() &&
                    // !matches). Example: a service paused on another list restarts with track 0
                    // here, while one paused on this same list is left paused.
                    if (audioService.isStopped() || audioService.isPaused() &&
                        !playlist.matches(audioService.getPlaylist()))
                    {
                        playTrack(0);
                    }
                    // Cleared whether or not playback began, so a later updateAdapter call cannot
                    // trigger a second auto-play.
                    pendingAutoPlay = false;
                }
            }

            // The indicators read the stored preference modes, so they are correct even when the
            // service's list was adopted above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy nulls it,
            // so code that checks audioService for null may still reach the old service object.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; on connection the service is asked to save its
     * cache under the activity-specific file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.requestSave("Audio230308_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing infoTask here as well drops any task reference tied to the lost cache
            // connection.
            cacheBound = false;
            infoTask = null;
        }
    };

    // Blinker timer for pause mode
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick toggles elapsed-time visibility, so the text flashes while paused; every state
        // except Paused stops the blinker and forces the view visible again.
        @Override
        public final void run() {
            // Toggle the current time to blink
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Seek bar timer
    private Runnable seekRunnable = new Runnable() {
        // Polls the service once a second to move the seek bar and elapsed time while playing.
        @Override
        public final void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // Query for current position and display
                final int position = audioService.getPosition();
                // A position of -1 means the service reports none; the bar receives -1 and the
                // text falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The runnable reposts itself only while the service is playing, so polling ends
                // on pause or stop; setupSeekBar starts it again on the next Playing state.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Mirrors AudioService broadcasts into the controls. Every action is dropped while the service
     * plays a list that does not match this activity's list, so another screen's playback never
     * disturbs these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore the message if the service is playing a different playlist from this one.
            if (!isPlayingCurrentPlaylist())
                return;

            // Enum.valueOf needs an exact constant name: a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException.
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button at once and zeroes the bar and time, so the
                    // previous track's position does not linger during buffering.
                    case Preparing:
                        // Reset the track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the seekbar progress and current time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // onStop nulls seekBar, so a Stopped broadcast after restarting may find the
                    // field empty and looks the view up again before zeroing it.
                    case Stopped:
                        // Reset the seekbar progress and current time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track title unless it shows the "no track" text
                        if (statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;

                    // setupSeekBar reads the new duration and restarts the once-a-second
                    // seekRunnable, which stopped rescheduling itself while playback was not
                    // running.
                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);

                        if (currentTimeView != null && blinker != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Only the buttons change; the bar keeps its position and the elapsed time
                    // blinks until another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Update the adapter to show the current state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows draw their own playing or paused state, so every state change redraws the
                // whole list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek jumps arrive here, so the bar and time follow a seek even while
                // seekRunnable is not polling.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track text. A non-empty title is
                // blanked when the service is stopped and the status does not already show
                // no_track; example: stopped service, status "Song A", incoming "Song B", result
                // "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playerState = audioService.getPlaybackState();
                    if (playerState == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        statusText.equals(getString(R.string.no_track)) == false)
                    {
                        title = "";
                    }
                }

                // Update the activity ui
                setTrackTitle(title);
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
                // This event does not affect what is shown here.
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title and also becomes statusText through
                // setTrackTitle, so it survives recreation.
                String error = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to Audio230308_PlaylistManager results: a loaded or expanded list replaces the
     * activity's list and is synced to the service, a failed load falls back to expanding, and
     * expansion end or failure stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only gets the new list if it has no list or a matching one
                boolean shouldStartService = true;
                // Decided against the old list before it is replaced: the service is updated only
                // when it exists and either has no list or has one matching the current list.
                // Example: a bound service playing another screen's list yields false.
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist))
                {
                    shouldStartService = false;
                }

                // Modes come from the stored preferences, so the loaded list takes the user's
                // current choices rather than whatever modes were saved with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                // Use the loaded playlist
                Playlist manager = Audio230308_PlaylistManager.getCurrentPlaylist();
                // With no current playlist in the manager nothing changes, and neither the adapter
                // nor the service is touched.
                if (manager != null) {
                    playlist = manager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Must run after playlist is assigned: syncServicePlaylist compares the
                    // service list with the playlist field, and carries the service's current
                    // track over into the new list.
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back to the manager's file, including the
                    // modes just applied.
                    savePlaylist();

                    // Update the service if it has the old list
                    if (shouldStartService) {
                        // When the check above passed, the service gets the new list once more
                        // with start index 0, after syncServicePlaylist has set its index and
                        // state.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Setup the seekbar
                    setupSeekBar();

                    // Setup the active state
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED, minus the save step and the seek bar setup;
                // the refresh animation stops whether or not the manager had a list.
                boolean shouldStartService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist))
                {
                    shouldStartService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist manager = Audio230308_PlaylistManager.getCurrentPlaylist();
                if (manager != null) {
                    playlist = manager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the service if it has the old list
                    if (shouldStartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the progress wheel
                hideRefreshAction();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The progress indicator is not used for saving the playlist
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the refresh animation; save and load failures change
                // nothing visible. valueOf throws on a status name outside PlaylistStatus.
                String statusString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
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

    /**
     * Parent activities come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Both buttons share one listener and are told apart by which; the cancel listener covers back
     * presses and touches outside, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Stores the pending code and index first, so after the user returns from the system settings
     * screen onActivityResult can resume the same request. Declining or cancelling resets both
     * fields to -1.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS opens the permission page for the
                            // package given in this package: URI.
                            permissionsIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                            startActivityForResult(permissionsIntent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230308_activity_title);

        // The controls are inflated from a ViewStub; the stub is hidden if inflation yields
        // nothing, so later lookups of control ids simply return null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id it has in its own layout file.
            musicControls.setInflatedId(View.NO_ID);
            final View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The fields are null on a fresh instance, so this fills them; the lookups are kept
        // conditional to match the lazy pattern in updatePlayPauseButtons.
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

        // Previous, next, shuffle and repeat are looked up once and routed to onClick, which tells
        // them apart by view id.
        ImageButton image = (ImageButton) findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = (ImageButton) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }

        // The recycler view comes from the audio_main layout set in setContentView; updateAdapter
        // and many handlers use it later without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId feeds AppColors.getLabel when share text falls back to the app label.
        if (themeId == -1) {
            themeId = AppColors.getDefaultColor(this);
        }

        // Whether track info is being shown or fetched when the state is restored
        boolean restoringTrackInfo;
        // Restoring keys must match those written in onSaveInstanceState, key for key.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastInfoHtml = savedInstanceState.getString("LastBad7Html");

            // Get the pending parameters
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a track info fetch was underway, which counts as
            // restoring track info even when the dialog itself was not showing.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Re-shows the last status text, which may be a title, an error message or the
            // no_track text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that a refresh animation running before recreation resumes once the
            // options menu is built.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Only a fresh start, with no saved state, may auto-play the first track.
        pendingAutoPlay = savedInstanceState == null;

        // When the manager is idle: an expandable list is loaded from its JSON file through the
        // manager, and any other list is built here at once from the four resource arrays and
        // shown immediately.
        if (!Audio230308_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio230308_track_types, R.array.Audio230308_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The maximum age is 86400000 ms, that is 24 × 60 × 60 × 1000, one day, on a
                // normal start; it drops to 0 while track info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio230308/playlist_712534_617121_230308";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio230308_track_files,
                        R.array.Audio230308_track_titles,
                        R.array.Audio230308_track_descriptions,
                        R.array.Audio230308_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                updateAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio230308_track_types, R.array.Audio230308_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio230308_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Set the VolumeControlStream type to STREAM_MUSIC
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into the content ad layout; onDelayedAdLoad repeats this call.
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Get the display rotation
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Stores the display rotation at creation time in lastRotation.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors until the toolbar colors are known
        applyThemeColors(-1);
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded by a flag or a
     * null field, and onStop resets all of them, so a start-stop cycle pairs every registration
     * with an unregistration.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Audio service
        if (!serviceBound && !serviceBindRequested) {
            // Marked before binding so that another onStart before onServiceConnected does not
            // bind a second time.
            serviceBindRequested = true;

            // The START action and player type 0 are carried by the bind intent, and playTrack's
            // play intent can be reused to bind when the service is not yet bound.
            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register Audio service receiver
        if (audioServiceReceiver == null) {
            // Every AudioService broadcast the receiver handles must be listed here; an action
            // missing from the filter never reaches onReceive.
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

        // Register SetRingtone service receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register PlaylistManager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects on a first start, which disables the seek bar until
        // onServiceConnected sets it up again.
        setupSeekBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position, playback state and current track on every pause, since the
     * activity may be stopped or killed afterwards.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Store the current state
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * The playlist is saved before the services are released, and only when it is expandable and
     * no save is already running. Then the cache task is cancelled, both services unbound, the
     * receivers unregistered and cached views dropped.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist and its data to a JSON file
        if (playlistExpandable && Audio230308_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested is reset together with serviceBound so the next onStart binds
        // again.
        if (serviceBound) {
            // Unbind from the service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Clear field references
        this.titleView = null;
        // With seekBar null, seekRunnable no longer reschedules itself, and the Stopped handler
        // and setupSeekBar look the view up afresh.
        this.seekBar = null;

        // Clears progressRunning too, so a stopped activity does not replay the animation from a
        // stale flag.
        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 marks a missing swatch color; in that case only the text color is applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Every key written here is read back in onCreate; renaming a key on one side silently loses
     * that value.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // Save the pending item
        if (pendingItem != null) {
            // Parcelling the item lets the recreated activity know a fetch was in flight.
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastInfoHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the previously stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressRunning);
        state.putBoolean("NeedRefreshAction", needsRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * On return to the activity an expandable list is refreshed: an EXPANDED stored status
     * triggers a new expansion, a SAVED one a load allowing one day of age, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or expand the playlist depending on its stored status
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio230308_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Recorded so the activity can tell a configuration-change teardown from a real stop;
        // onPause resets it to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The write-settings screen reports no useful result code, so canWriteSettings is checked
     * again; a grant resumes the stored request, and anything else drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio230308_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds the event name by lowercasing the activity type, giving "audio_event".
     */
    private static String getEventName()
    {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Negative indices come from rows without a valid position and are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Don't try to play an invalid index.
        if (index < 0) {
            return;
        }

        // Play the track at the given index
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry gets the row index as its item id and one of the MENU_GROUP ids as its
     * group. The track info entry appears only when the index resolves to an item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index)
    {
        // Create the context menu
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && hasTelephony()) {
                contextMenu.add(MENU_GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                contextMenu.add(MENU_GROUP_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                contextMenu.add(MENU_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a context menu choice by group id. The item id is the row index set in
     * onCreateContextMenu, and -1 marks items that did not come from that menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem hmenuItem)
    {
        // The item id is the index of the list entry that was long-clicked
        final int index = hmenuItem.getItemId();

        // Ignore menu items that are not from the context menu
        if (index == -1) {
            return super.onContextItemSelected(hmenuItem);
        }

        final int groupId = hmenuItem.getGroupId();
        switch (groupId) {
            // Setting pendingItem before showDialog matters: onPrepareDialog reads it to start the
            // fetch, and removes the progress dialog when it is null.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLive();
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // The row index travels in the ringtone-type parameter and is stored in
            // pendingRingtoneType until the permission steps finish.
            case MENU_GROUP_RINGTONE:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, index);
                    }
                }
                return true;

            case MENU_GROUP_NOTIFICATION:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, index);
                    }
                }
                return true;

            case MENU_GROUP_ALARM:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM, index);
                    }
                }
                return true;

            // The share text comes from buildNowPlayingText; an empty result falls back to the
            // listening_to string with the app label.
            case MENU_GROUP_SHARE: {
                if (allowShare) {
                    Intent intent = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String title = buildNowPlayingText(item);

                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppColors.getLabel(this, themeId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            // Download uses the bound cache service when available, or otherwise starts
            // AudioCacheService with a DOWNLOAD intent; this variant asks for auto-play, while the
            // queue variant below does not. Live items and items that are not cacheable are
            // skipped.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && item.type.isLive() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true);
                        }
                        else {
                            Intent download = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                            download.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                            startService(download);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case MENU_GROUP_QUEUE:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && item.type.isLive() == false) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, false);
                        }
                        else {
                            Intent download = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                            download.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                return true;

            // Cancelling needs the bound service; without it the choice is consumed and nothing
            // happens.
            case MENU_GROUP_UNLOAD:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_MESSAGE:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this same list and the row is
            // playable; the intents go through startService so the service handles them like its
            // other actions.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent pause = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    this.startService(pause);
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent stop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    this.startService(stop);
                }
                return true;

            // Resets the stored item version to 0 in the cache service. When the row is in the
            // list the service is playing, playback also seeks back to the start; either branch
            // redraws the list.
            case MENU_GROUP_CLEAR: {
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemVersion(playlist.getUri(index), 0);
                        }

                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemVersion(playlist.getUri(index), 0);

                        refresh = true;
                    }

                    if (refresh) {
                        // Update the item that was cleared
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Like download, deletion uses the bound cache service directly or falls back to a
            // DELETE intent to AudioCacheService.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Perform the action directly in the service
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            // Send a message to the service to perform the action
                            Intent delete = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                            startService(delete);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(hmenuItem);
        }
    }

    /**
     * Stops the blinker, cancels any track info task and drops the service reference, since the
     * activity may be destroyed without an unbind callback.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinker.stop();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share item becomes an always-visible action with its own icon; otherwise
        // it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        // Keeps a reference to the refresh item so updateRefreshAction and hideRefreshAction can
        // expand or collapse its action view, and replays a request stored in progressRunning.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Restart the progress if it was requested before the menu existed
            if (progressRunning) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries update the mode but leave handled false, so the base class still sees them;
     * repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = true;

        switch (menuItem.getItemId()) {

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                // Stop playback of any track in the service's current playlist
                if (audioService != null) {
                    final Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stop);
                }
                break;

            // Builds the share message. With a prepared service it is "listening to <title>" plus
            // the item URL, for example listening_to("Song") + " " + URL; otherwise the playlist's
            // current item; failing both, the app label.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        title.equals(getString(R.string.no_track)) == false)
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getLabel(this, themeId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            }

            // Saves the list position first, then re-expands the playlist; the refresh animation
            // starts inside expandPlaylist.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Checks the radio entries that match the stored modes each time the menu opens, so they stay
     * in step with changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle mode radio button
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int resId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                }
                else {
                    resId = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the repeat mode radio button
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode status = getRepeatMode();

                int resId;
                // Placing default above OFF maps any unexpected mode to the off entry.
                switch (status) {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Dispatches control buttons by view id; unknown ids return at once.
     */
    @Override
    public void onClick(View button)
    {
        if (button == null) {
            return;
        }

        switch (button.getId()) {
            default:
                return;

            // Play hands the service the activity's list and asks it to play the list's current
            // index, or index 0 with no list.
            case R.id.play:
                if (audioService != null) {
                    // Play the track at the current index
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    final Intent action = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    final int autoPlayIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    action.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", autoPlayIndex);
                    action.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                    startService(action);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    final Intent action = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    this.startService(action);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stop = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    this.startService(stop);
                }
                break;

            // When the service plays this list, previous goes to the service; otherwise only the
            // local list's index moves and the rows are redrawn, so nothing starts playing.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    final Intent action = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(action);
                }
                else if (playlist != null) {
                    playlist.previous();

                    // Update the adapter to show the current state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Mirrors previous: the service's next action, or a MANUAL advance of the local list.
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    final Intent action = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(action);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Update the adapter to show the current state
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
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

                    default:
                        break;
                }
            }
            break;
        }
    }

    // Play the item at the given index
    private void playTrack(int index)
    {
        // Marks the index current in the local list, then, if the adapter has an item there and
        // the service exists, gives the service the list and sends a play intent carrying the
        // index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The adapter holds the same list, so its item at index matches the playlist's; a null
        // adapter means no play request.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Set the playlist for the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Send a play request
            final Intent action = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            action.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);

            startService(action);

            // Nulling titleView makes the next setupSeekBar refresh the title, since it reads the
            // service's now-playing text only when titleView is null.
            titleView = null;
            // An unbound service is bound with the same intent, and onServiceConnected then sets
            // up the seek bar; a bound one gets it here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(action, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                setupSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its list afterwards, restores the saved scroll
     * position and runs any pending auto-play.
     */
    private void updateAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio230308));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // listIndex comes from savePlaybackState in the activity's own preferences, with 0 as
        // default.
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same auto-play rule as onServiceConnected: start track 0 if the service is stopped, or
        // paused on a different list; the flag is cleared afterwards in either case.
        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean matching = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !matching) {
                playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the list's
     * playback state and current index.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can go away.
                    editor.commit();
                }
            }
        }
    }

    // Give the service the new playlist, carrying over the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service. When the service's list is not equal to the playlist
        // field but matches newPlaylist, the service's current track is located in newPlaylist and
        // made current there; a service list matching neither keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only if its item is the service's
                    // current item; otherwise the current item is searched in newPlaylist, first
                    // as the same item, then by URI.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 ||
                        !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            // Look for either the same item or one with a matching URL
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }

                    // An index that is still -1 or out of range leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the service's playing, paused or stopped state onto the new list whenever
                // the service had a list at all.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the service's
     * path for it.
     */
    private boolean cacheFileExists(String url)
    {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * The service must be known and its list must match the activity's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
               playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Pause shows only when playing and the service plays this list; example: playing another
     * screen's list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        // Don't show the play button when playing,
        // and don't show the pause button when not playing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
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
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "Title (artist, album, year)" plus the URL when the item has one, keeping only the
     * present parts; example: title "Song", artist "A", album "B" gives "Song (A, B)". Without a
     * title the URI is used. The result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String title = "";

        if (item != null && item.title != null && item.title.length() > 0) {

            title = item.title;

            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;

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
                else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                }
                else {
                    title += year;
                }
                title += ")";
            }

            if (item.hasUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        }
        else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        title = getString(R.string.listening_to, title);

        return title;
    }

    /**
     * statusText also feeds the saved state and the Stopped checks against the no_track text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Disables the bar unless the service plays this list. Otherwise a prepared service sets max,
     * position and total time, and while playing starts seekRunnable; the listener and play/pause
     * buttons are set on each call.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isPlayingCurrentPlaylist() == false) {
                seekBar.setEnabled(false);
                return;
            }
            else {
                seekBar.setEnabled(true);
            }

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title comes from the service only when titleView is null, as after onStop or
                // playTrack cleared it.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                final int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    setTotalTimeText(TimeFormatter.format(totalTime));
                }
                else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Replacing the listener each call is harmless, since a SeekBar holds a single change
            // listener.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser && audioService != null) {
                                // Don't change the service position unless the
                                // track being changed is the one that is playing
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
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

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A named preference file for shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs()
    {
        final SharedPreferences prefs = getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sets the mode on the local list, shuffling it when SHUFFLE, then on the service list, which
     * is shuffled only if its order differs from the local one. The indicator is updated, the mode
     * stored and an optional toast shown.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Update the playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // If the lists have already been shuffled to match, then
                    // do not shuffle again
                    if (!servicePlaylist.hasSameOrder(playlist))
                    {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the player indicator
        updateShuffleIndicator(mode);

        // Store the preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it; SEQUENTIAL resets the icon and uses
     * the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With preferences available, the stored name or SEQUENTIAL is parsed, so the fallback chain
     * runs only when getPrefs returns null. valueOf throws on a stored name that is not a
     * ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        // Get the mode from the stored preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Handle cases where no mode was selected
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
     * Sets the repeat mode on the service and local list, refreshes the indicator, stores the
     * choice and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode status, String message)
    {
        // Set the mode in the Audio service
        if (audioService != null) {
            audioService.setRepeatMode(status);
        }

        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = status;
        }

        updateRepeatIndicator(status);

        // Store the repeat mode preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", status.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the single-track icon for ONE_TRACK and the plain repeat icon otherwise; the color
     * filter applied after the switch sets the final tint, inactive for OFF and active for both
     * repeat modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode status)
    {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;

            switch (status) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int themeColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(themeColor);
                    color = activeColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getShuffleMode: the stored name or OFF, with the playlist and service
     * fallbacks reached only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode logStatus = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            logStatus = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (logStatus == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            logStatus = Playlist.RepeatMode.OFF;
        }

        return logStatus;
    }

    /**
     * Write-settings permission is runtime-granted from API 23 (M); earlier versions grant it at
     * install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise progressRunning
     * records the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction()
    {
        // Start the refresh item animation if the refresh item is present.
        // If it isn't present yet, the flag will be used to start the animation
        // when it is created.
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressRunning = progress;
    }

    private void hideRefreshAction()
    {
        // Stop the refresh item animation if the refresh item is present.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Empty or null messages are ignored; the shared toast is created once and its text replaced.
     */
    private void showToast(String message)
    {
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
     * Stores the request, then checks storage permission. When it is missing the system request,
     * preceded by a rationale dialog if needed, takes over and onRequestPermissionsResult finishes
     * the job; when granted, the sound is set at once and the pending fields are reset.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Check whether storage permission has been granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display a dialog with rationale.
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is reused, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Audio230308.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }

        // Storage permission granted, continue with operation
        switch (requestCode)
        {
            // pendingRingtoneType holds the row index here, and the switch supplies the
            // RingtoneManager type.
            case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE:
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case MY_PERMISSIONS_REQUEST_WRITE_ALARM:
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reset the pending values
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and
     * telephony for the ringtone type. Each failure shows its own toast; success starts
     * SetRingtoneService with the item, the list's folder and the type.
     */
    private void setRingtoneFromItem(int index, int type)
    {
        // Without mounted external storage no sound can be set, and the message names the requested sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps each request code back to its sound type; an empty result array, as on cancellation, or
     * a denial sets nothing. The pending fields are reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE:
            {
                // If request is canceled, the result array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending values
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the manager to load the list from its JSON file, accepting a stored copy no older than
     * millisecs; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long millisecs)
    {
        // Start the PlaylistManager service
        Intent loader = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.action.LOAD",
                null, this, Audio230308_PlaylistManager.class);
        loader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230308_playlist.json");
        loader.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecs);
        startService(loader);
    }

    /**
     * Gives the manager a fresh list shell carrying the id, source, modes and class name, then
     * sends the resource array ids to fill it and asks for a save afterwards; PLAYLIST_EXPANDED or
     * an ERROR broadcast reports the result.
     */
    private void expandPlaylist()
    {
        Intent expander = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230308_PlaylistManager.class);

        final Playlist.PlaylistExpander holder = new Playlist.PlaylistExpander(this);
        holder.id = "Audio230308/playlist_712534_617121_230308";
        holder.source = Playlist.PlaylistSource.AUTOMATIC;
        holder.shuffleMode = getShuffleMode();
        holder.repeatMode = getRepeatMode();
        holder.className = getClass().getName();

        Audio230308_PlaylistManager.setCurrentPlaylist(holder.build());

        expander.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230308_track_files);
        expander.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230308_track_titles);
        expander.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230308_track_descriptions);
        expander.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230308_track_types);
        expander.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230308_playlist.json");

        // After expanding, save the playlist to a file
        expander.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expander);

        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides
        // it.
        updateRefreshAction();
    }

    /**
     * The manager reads the list from its static current playlist, so it must be set before the
     * SAVE intent starts.
     */
    private void savePlaylist()
    {
        Intent saver = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230308.PlaylistManager.action.SAVE",
                null, this, Audio230308_PlaylistManager.class);

        saver.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230308_playlist.json");
        Audio230308_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saver);
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the info dialog, whose OK and cancel both clear showingTrackInfo, and a cancellable
     * indeterminate progress dialog for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int dialogType)
    {
        final Dialog dialog;

        switch (dialogType)
        {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Stop processing the track info request and remove the dialog
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio230308.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogType);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, so each display of the progress dialog starts a new fetch for
     * pendingItem; the info dialog is filled from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int dialogType, Dialog dialog)
    {
        super.onPrepareDialog(dialogType, dialog);

        switch (dialogType) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Get the AudioItem whose track info will be fetched.
                AudioItem item = pendingItem;
                if (item != null) {
                    final AudioItem itemFinal = item;
                    // Live streams are fetched again only when the URI differs from lastInfoHtml;
                    // otherwise the dialog opens with empty info.
                    if (item.type.isLive()) {
                        if (isNewTrackUrl(item.uri)) {
                            pendingItem = item;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 info)
                                {
                                    showTrackInfo(itemFinal, info);
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(itemFinal, info);
                            }
                        };

                        // Assets are opened through the asset manager under the list's folder when
                        // one is set; example: folder "tracks" and uri "a.mp3" open
                        // "tracks/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                // Assets are stored in the playlist's folder, if it has one
                                String assetUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetUrl = folder + "/" + assetUrl;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetUrl)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(itemFinal, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask task = new FileInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            case DIALOG_TRACK_INFO:
                // Each of the five sections shows its heading, line and text only when its string
                // is non-empty, and is hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show or hide the artist UI
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    }
                    else {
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

                    // Show or hide the album UI
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    }
                    else {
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

                    // Show or hide the year UI
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    }
                    else {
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

                    // Show or hide the shoutcast UI
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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

                    // Show or hide the description UI
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the view has laid out its text,
                                // since scrolling an unmeasured view has no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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

            default:
                break;
        }
    }

    /**
     * True for a non-null URL that differs from lastInfoHtml.
     */
    private boolean isNewTrackUrl(String newUrl)
    {
        return newUrl != null && !newUrl.equals(lastInfoHtml);
    }

    /**
     * A text color of -1 means the toolbar's theme decides the active color; otherwise the given
     * color is used. The inactive color is derived from the active one through the toolbar theme,
     * or equals it when no theme is set.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1) {
            // No text color given, so take the active color from the toolbar theme
            int previewThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (previewThemeResId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, previewThemeResId));
                activeColor = textColor;
            }
        }
        else {
            activeColor = textColor;
        }

        // Get the inactive color from the toolbar theme, if there is one
        inactiveColor = activeColor; // Use the active color as the default
        final int inactiveColorAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (inactiveColorAttr != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, inactiveColorAttr), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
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

    /**
     * Clears the pending fields, then posts the rest to handler so that dialog removal, field
     * updates and showDialog happen on the main thread, whichever thread the task listener calls
     * from.
     */
    void showTrackInfo(final AudioItem itemRef, final TrackInfo2 infoRef)
    {
        // Clear the pending values
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio230308.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title;
                    String shoutcast;
                    // The comparison is by identity with TrackInfo2.empty(), so only that exact
                    // instance counts as no info.
                    if (infoRef != null && infoRef != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line; example:
                        // "Station" and "Song" become "Station", two line breaks, "Song".
                        if (infoRef.getSongTitle().length() > 0) {
                            title = itemRef.title + lineBreak + lineBreak + infoRef.getSongTitle();
                        }
                        else {
                            title = itemRef.title;
                        }
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow on separate lines.
                        shoutcast = getString(infoRef.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, infoRef.currentListeners, infoRef.uniqueListeners) +
                                lineBreak + getString(R.string.metadata_peak_listeners, infoRef.peakListeners) +
                                lineBreak + getString(R.string.metadata_max_listeners, infoRef.maxListeners) +
                                lineBreak + getString(R.string.metadata_bitrate, infoRef.bitrate);
                    }
                    else {
                        title = itemRef.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemRef.description;
                    trackInfoScrollY = 0;

                    // Show the dialog in the Activity
                    showingTrackInfo = true;
                    Audio230308.this.showDialog(DIALOG_TRACK_INFO);

                    isNewTrackUrl(itemRef.uri);
                }
            });
        }
    }

    // Brings the cache state of the playlist items in line with the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services the task reads and updates.
         */
        Audio230308 activity;

        /**
         * Walks the list and brings the cache service's flags and states in line with the player,
         * returning whether anything changed so onPostExecute knows to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing against an empty item means
                    // no row counts as current.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A flag is kept only while caching is enabled and the cached file
                                // exists.
                                if (cacheItem.flagged && !(storageAvailable && activity.cacheFileExists(url))) {
                                    activity.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on and
                                // the item is cacheable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing, or PAUSED;
                            // a stopped service leaves its state alone.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only stale flags are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)
                                    && activity.audioCacheService.getItem(url).flagged
                                    && !(storageAvailable && activity.cacheFileExists(url))) {
                                activity.audioCacheService.setFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean is unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws only when the task finished uncancelled, something changed and the list
            // still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
