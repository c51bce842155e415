/*
 * Shows a playlist of audio tracks with play, pause, seek, previous and next controls, a repeat
 * mode and a shuffle mode. Playback is delegated to AudioService, and AudioCacheService tracks
 * cached copies; onStart binds both services and onStop unbinds them. The playlist is either built
 * at once from resource arrays or loaded and expanded in the background by
 * Audio230305_PlaylistManager, whose result broadcasts PlaylistManagerReceiver turns into a new
 * playlist for the list and the service. AudioServiceReceiver mirrors the service's state into the
 * controls, but only while the service is playing this screen's playlist. A long press on a row
 * opens a menu that can set the track as ringtone, notification or alarm sound after the
 * write-settings and storage permissions are granted, or fetch track details in the background for
 * a dialog.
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

import com.torlavo.kpopringtones.notificationskpopmobile.AudioService.PlaybackState;
import com.torlavo.kpopringtones.notificationskpopmobile.CacheItem.CacheState;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.RepeatMode;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Row clicks and context-menu creation arrive from PlaylistAdapter through the two adapter
 * listener interfaces, and the music control buttons report through View.OnClickListener, so this
 * activity is the single handler for all list and control input.
 */
public class Audio230305 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //==============================================================================================
    // CLASSES
    //==============================================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The broadcast intents carry only a status; the playlist itself is taken from the static
     * Audio230305_PlaylistManager.getCurrentPlaylist slot that the manager fills before
     * broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is given the new playlist only when it is bound and either holds no
                // playlist or holds one that matches the playlist this screen had before the
                // reload. A service busy with a different playlist keeps it.
                boolean updateService = true;
                if((null == audioService) ||
                        ((null != audioService.getPlaylist()) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                // The user's repeat and shuffle choices are read before playlist is replaced and
                // copied onto the loaded playlist, so a reload never resets them. They must be
                // read first because the fallback inside getRepeatMode and getShuffleMode reads
                // the old playlist field.
                final RepeatMode previousRepeatMode = getRepeatMode();
                final ShuffleMode previousShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio230305_PlaylistManager.getCurrentPlaylist();
                if(null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // Runs before setupAdapter so that the new playlist already carries the
                    // service's current index and playback state when the adapter binds its rows.
                    syncServicePlaylist(playlist);
                    setupAdapter(); // this gets the list view ready
                    updateIndicators();
                    // Only the LOADED branch saves; the EXPANDED branch skips this because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        // Every place in this class that hands the service a playlist resets
                        // startIndex to 0 right after.
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service that is paused on this playlist gets the blinking current time,
                    // the same cue onServiceConnected gives.
                    if((null != audioService) && isPlayingThisPlaylist() &&
                            (PlaybackState.Paused == audioService.getPlaybackState())) {
                        startBlinking();
                    }
                }
                return;
            }
            // No saved playlist could be loaded, so the playlist is rebuilt from the bundled
            // resource arrays; the outcome comes back as PLAYLIST_EXPANDED.
            if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption steps as PLAYLIST_LOADED, without the save, and the refresh progress
            // started by expandPlaylist is stopped even when no playlist came back.
            if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if((null == audioService) ||
                        ((null != audioService.getPlaylist()) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                final RepeatMode previousRepeatMode = getRepeatMode();
                final ShuffleMode previousShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio230305_PlaylistManager.getCurrentPlaylist();
                if(null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter(); // this gets the list view ready
                    updateIndicators();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshIndicator();
                return;
            }
            // Only ERROR broadcasts reach the status switch; PLAYLIST_SAVED needs no screen
            // update. The STATUS extra holds an enum constant name, and PlaylistStatus.valueOf
            // throws IllegalArgumentException for any name it does not know.
            if(!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if(null != statusName) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        // Only a failed expansion changes the screen, by stopping the refresh
                        // progress shown in the toolbar.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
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
     * Registered in onStart for the service's state, position, text, track and error broadcasts,
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist are dropped here, so none of the branches
            // below has to check which playlist is playing.
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; a missing extra makes
                // valueOf throw NullPointerException and an unknown name throws
                // IllegalArgumentException.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch(state) {
                    // A new track is about to start: the title comes from the service, the pause
                    // button shows, and the seek bar and time go back to zero before any position
                    // broadcast arrives.
                    case Preparing:
                        if(null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // After a stop the title is blanked, unless it already shows the no_track
                    // message, which is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if((null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar reads duration and position and schedules progressUpdater,
                    // which keeps the bar moving once a second while playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are rebound after each state change so that any per-row playback display
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                if(null != seekBar) {
                    // The position is copied to both the bar and the current-time label, falling
                    // back to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track message. Non-empty text is blanked
                // while the service is stopped, unless the title already reads no_track, matching
                // the Stopped branch above.
                if((null != nowPlayingText) && (nowPlayingText.length() != 0)) {
                    if((null != audioService) && (PlaybackState.Stopped == audioService.getPlaybackState()) &&
                            (null != statusText) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED is received but changes nothing here; only ERROR shows its message in
            // the title.
            if(!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if(null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with this playlist on a background thread and reports
     * whether anything changed. The activity field is read without a null check, so it must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio230305 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if((null != currentPlaylist) && (null != activity.cacheService)) {
                // A flagged cache entry keeps its flag only when cache deletion is enabled and the
                // cached file still exists on disk; in every other case the flag is cleared.
                boolean deleteCache = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                if(null != activity.audioService) {
                    // When the service plays another playlist, a placeholder item is used as the
                    // current item so that isCurrent is computed against it rather than the
                    // service's track.
                    boolean activePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // the scan between items.
                    for(int i = 0; (i < count) && (!isCancelled()); i++) { // Scan existing cache
                        AudioItem item = activity.playlist.getItem(i);
                        if(null != item) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if(activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.flagged && !(deleteCache && activity.isCachedFile(uri))) {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading, except
                                // items that cannot be cached or are live streams.
                                if(autoCache && (CacheState.QUEUED == state)) {
                                    if(item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if(((CacheState.PLAYING == state) || (CacheState.STREAMING == state)) &&
                                        (!activePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry copies the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it untouched.
                            if(activePlaylist && isCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the flag rule is applied, because playback
                    // state cannot be read.
                    int count = activity.playlist.size();
                    for(int i = 0; (i < count) && (!isCancelled()); i++) { // Scan existing cache
                        AudioItem item = activity.playlist.getItem(i);
                        if(null != item) {
                            String uri = item.uri;
                            if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).flagged &&
                                    !(deleteCache && activity.isCachedFile(uri))) {
                                activity.cacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if(null != activity.playlist) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag reaches onPostExecute, which refreshes the list only when an entry was
            // changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it
            // is.
            if(!isCancelled() && changed && (null != activity.recyclerView)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //==============================================================================================
    // CONSTANTS
    //==============================================================================================

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; its result comes back through
     * onActivityResult, separate from the permission request codes below.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Request codes used while asking for storage permission
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes go to requestPermissions and come back in onRequestPermissionsResult, where each
     * one picks the RingtoneManager type to set.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these as its group and the track index as its item id,
     * so onContextItemSelected reads the action from the group and the track from the id.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_ALT = 15;
    private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
    private static final int MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate.
     */
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_START = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Keys in the file returned by getPrefs. PREF_LIST_INDEX is the exception: it lives in the
     * activity's own getPreferences file, written by savePlaybackState and read by setupAdapter.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    //==============================================================================================
    // STATIC FIELDS
    //==============================================================================================

    private static boolean autoPlay = true;

    /**
     * Static, so one checker serves all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    //==============================================================================================
    // FIELDS
    //==============================================================================================

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it survives
     * recreation through the bundle and is compared with the no_track string.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still refer to the
     * service after onStop unbinds; most code tests it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    // Cache system
    private boolean cacheBound;
    /**
     * Set when the cache service connects; CacheSyncTask and the cache menu entries fall back to
     * starting the service with an intent while it is null.
     */
    private AudioCacheService cacheService;

    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read again
     * in onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;

    // Track info dialog contents
    int trackInfoScrollY;
    /**
     * These strings are filled by fillTrackInfo and saved in the bundle, so the track info dialog
     * can be refilled with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog is up; saved in the
     * bundle so onCreate knows a fetch was interrupted, and cleared when the info is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running details task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares a live item's uri with this value; when they are equal, onPrepareDialog
     * skips the stream metadata fetch and shows empty details.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the playlist manager; then the playlist arrives by broadcast and is saved again in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only after an onCreate without saved state. Whichever of setupAdapter and
     * onServiceConnected first sees both a playlist and a service may start track 0 and then
     * clears the flag, so auto-play happens at most once.
     */
    private boolean initialLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, whose action view is expanded as a progress cue while the playlist
     * is expanding; null when the menu does not exist yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers an expansion started before the options menu existed, so onCreateOptionsMenu can
     * show the progress cue once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open or about to open; cleared by the dialog's OK button
     * and cancel listener.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private LoadTask loadTask;

    /**
     * These views are looked up lazily with findViewById. onStop drops seekBar and trackTitleView
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate then fills it in from AppColors.
     */
    int accentColor = -1;
    /**
     * -1 means no ringtone request is waiting. Both values are set before a permission flow, read
     * when its result arrives, and reset to -1 on refusal or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so each message replaces the text of the same toast.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, which onCreate calls and onToolbarSwatchReady calls again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // Audio service
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService while the first is still pending; onStop resets it
     * together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu entries; the ringtone entry also needs telephony, and share is
     * off, so its entry is not added.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Which visibility the next blink tick applies to the current-time label.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as the
     * dialog work in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection for AudioService. It adopts or supplies the playlist, handles the first
     * auto-play, and refreshes the controls once the service is reachable.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localAudioBinder) {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) localAudioBinder).serviceRef.get();
            serviceBound = true;

            // The controls are brought up to date with the service first, and the blinking time
            // shows a paused service at once.
            updateSeekBar();
            if(PlaybackState.Paused == audioService.getPlaybackState()) {
                startBlinking();
            }
            // If the service already holds a matching non-empty playlist, this screen adopts the
            // service's instance so both share one current index and state. If the service holds
            // nothing, it receives this screen's playlist. A different non-empty playlist is left
            // alone.
            if((null != playlist) && (null != audioService)) {
                Playlist activePlaylist = audioService.getPlaylist();
                if((null != activePlaylist) && (activePlaylist.size() != 0)) {
                    if(playlist.matches(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.startIndex = 0;
                        // Auto-play is switched off in the service on both paths, so handing over
                        // or adopting a playlist never starts playback by itself.
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(null != adapter) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // On first launch, track 0 starts once both the playlist and the service are
                // present, under the same playback check as setupAdapter. setupAdapter clears the
                // same flag if it gets there first.
                if(initialLoad) {
                    if(audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // Refreshed last, after playlist may have been replaced by the service's instance.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder localCacheBinder) {
            // Cache service instance, as with the audio service's binder.
            cacheService = (AudioCacheService) ((ServiceBinder) localCacheBinder).serviceRef.get();
            cacheBound = true;
            // Hands the service this screen's own cache file name as soon as it is bound.
            cacheService.requestSave("Audio230305_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // loadTask is dropped with the cache connection.
            loadTask = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(null != currentTimeView) {
                // Visibility alternates on each tick; blinkOn starts false, so the first tick
                // hides the time and the second shows it again.
                int visibility = ((blinkOn) ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkOn = !(blinkOn);
            }
        }
    });

    /**
     * Moves the seek bar once a second while the service is playing. It reschedules itself only
     * while isPlaying is true, so it stops on its own after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(null == audioService) {
                return;
            }

            if(null != seekBar) {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position; the bar gets -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    //==============================================================================================
    // METHODS
    //==============================================================================================

    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if(null != audioItem) {
            String title = audioItem.title;
            if((null != title) && (title.length() > 0)) {
                nowPlayingText = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistTest = ((null != artist) && (artist.length() > 0));
                boolean albumTest = ((null != album) && (album.length() > 0));
                boolean yearTest = ((null != year) && (year.length() > 0));
                if(artistTest || albumTest || yearTest) {
                    nowPlayingText = nowPlayingText + " (";
                    if(artistTest) {
                        nowPlayingText = nowPlayingText + artist;
                        if(albumTest) {
                            nowPlayingText = nowPlayingText + ", " + album;
                        }
                        if(yearTest) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if(albumTest) {
                        nowPlayingText = nowPlayingText + album;
                        if(yearTest) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else {
                        if(yearTest) {
                            nowPlayingText = nowPlayingText + year;
                        }
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if(audioItem.hasUrl()) {
                    String uri = audioItem.uri;
                    if(nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + uri;
                }
            } else {
                // No title: fall back to the item's URI
                String uri = audioItem.uri;
                if((null != uri) && (uri.length() > 0)) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Stores the request, then makes sure the storage permission is granted. If it is missing, the
     * request goes through a rationale dialog or straight to the system prompt, and
     * onRequestPermissionsResult finishes it. If it is held, the code is mapped to a
     * RingtoneManager type and the ringtone is set at once.
     */
    private void checkPermissionAndSetRingtone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the code stored on entry,
                                        // so the permission result arrives under the same request
                                        // code.
                                        ActivityCompat.requestPermissions(
                                                Audio230305.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only when the permission was already granted; the request is complete, so
        // nothing stays pending.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAgeMillis
     * through as its maximum age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. onCreate passes one day, or 0 when the track info dialog was open.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svcIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.action.LOAD",
                null, this, Audio230305_PlaylistManager.class);
        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230305_playlist.json");
        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(svcIntent);
    }

    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // The empty TrackInfo2 instance is compared by reference and means no stream metadata, so
        // only the item's own title is shown.
        if((null != info) && (info != TrackInfo2.empty())) {
            String newLine = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song title "Now" give "Radio", a blank line,
                // then "Now".
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A non-zero status counts as online; the listener and bitrate lines follow, one per
            // line.
            int onlineStatusRes = ((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String infoText =
                    getString(onlineStatusRes) + newLine +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                            getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = infoText;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Callback target for the details tasks. It clears the fetch state, then, on the handler's
     * thread, closes the progress dialog, fills the fields, resets the scroll to the top and opens
     * the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if(null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(null == shuffleIndicator) {
            return;
        }

        int color;
        switch(shuffleMode) {
            case SEQUENTIAL:
                // Sequential keeps the plain shuffle icon in the inactive color; SHUFFLE only
                // switches the tint to activeColor.
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist. The service copy is
     * shuffled separately only when there is no local playlist or hasSameOrder reports a
     * difference.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String text) {
        if(null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                // Shuffling reorders the local playlist straight away, so the list shows the new
                // order.
                playlist.shuffle();
            }
        }
        Playlist activePlaylist;
        if(null != audioService) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }
        if(null != activePlaylist) {
            activePlaylist.shuffleMode = shuffleMode;
            if((shuffleMode == ShuffleMode.SHUFFLE) &&
                    ((null == playlist) || !(activePlaylist.hasSameOrder(playlist)))) {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if(null != edit) {
                // Saved so getShuffleMode returns it from now on; commit writes synchronously.
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        if((null != text) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(null == repeatIndicator) {
            return;
        }
        int color;
        switch(repeatMode) {
            case OFF:
                // OFF and ALL_TRACKS use the plain repeat icon, and ONE_TRACK uses the repeat-one
                // icon; the final tint marks OFF as inactive and the other two as active.
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, and persists
     * it so getRepeatMode returns it. Menu callers pass null text, so only the toolbar button
     * shows a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String text) {
        if(null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if(null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if(null != edit) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if((null != text) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener handles back-press and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when a play operation is reported and
     * the service is playing this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlayOperation) {
        boolean isPlayingThisPlaylist = ((isPlayOperation) && (isPlayingThisPlaylist()));
        if(null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(null != playButton) {
            if(isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(null != pauseButton) {
            if(isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * cache path for that uri.
     */
    private boolean isCachedFile(String uri) {
        return (null != cacheService) && (null != uri) && (uri.length() > 0) &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean isNewHtml(String html) {
        return (null != html) && (!html.equals(lastBadHtml));
    }

    /**
     * Explains the need for the write-settings permission and, on OK, opens the system settings
     * page for this package. On return, onActivityResult resumes the stored request; Cancel or
     * back discards it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent svcIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                svcIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                startActivityForResult(svcIntent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist) {
        if((null != audioService) && (null != newPlaylist)) {
            Playlist activePlaylist = audioService.getPlaylist();
            if(null != activePlaylist) {
                Playlist.prepare();
                // When isEqualTo holds against this screen's playlist, the index search is skipped
                // and only the playback state is copied.
                if(!activePlaylist.isEqualTo(playlist)) {
                    // When the service holds an unrelated playlist, this method returns without
                    // handing it the new one.
                    if(!activePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item being
                    // played; otherwise the new playlist is searched by item, then by uri.
                    // Example: current index 2 on the playing item sets index 2 on the new
                    // playlist; a mismatch with the item found at 5 sets 5.
                    int index = activePlaylist.getCurrentIndex();
                    if((index == -1) || !AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index as it is.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so the list and blinking logic see whether the service was
                // playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, so a fresh service always
            // receives the loaded playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if((null != text) && (text.length() > 0)) {
            if(null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no color was supplied; then the toolbar theme's text color becomes activeColor, and
     * with no toolbar theme activeColor stays as it was. inactiveColor is derived from activeColor
     * through the theme, or equals it when there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int parentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(parentTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, parentTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if(null != playView) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(null != pauseView) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if(null != titleView) {
            titleView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if(null != timeView) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(null != prevView) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(null != nextView) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator later recolor them from the current modes.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(null != shuffleView) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(null != repeatView) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView2 = (TextView) findViewById(R.id.time_total);
        if(null != timeView2) {
            timeView2.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for a ringtone; each failure shows its own long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(null != playlist) {
                AudioItem item;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if(null != item) {
                    if(item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent svcIntent = new Intent(this, SetRingtoneService.class);
                    svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM",
                            item);
                    svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(svcIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if(null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if(null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track as current locally, then has the service play it by index. The item is taken
     * from the adapter, so recyclerView must exist; nothing is sent while the service is not bound
     * yet.
     */
    private void playTrackAt(int index) {
        if(null != playlist) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if(null != adapter) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }

        if((null != item) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateSeekBar look it up again and fill it with
            // the service's now-playing text.
            trackTitleView = null;
            if(!(serviceBound)) {
                bindRequested = true;
                // If the service is not bound yet, it is bound now and onServiceConnected
                // refreshes the seek bar.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String text) {
        if(null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if(null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types used in this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the bundle and the no_track checks
     * stay accurate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Publishes an empty shell playlist with this screen's id, modes and class name in the
     * manager's static slot, then asks the manager to fill it from the four resource arrays and
     * save it. The order matters: the slot must be set before the service starts. The result
     * arrives as PLAYLIST_EXPANDED, and the refresh progress is shown in the meantime.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230305_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230305/playlist_712534_617121_230305";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio230305_PlaylistManager.setCurrentPlaylist(expander.build());
        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230305_track_files);
        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230305_track_titles);
        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230305_track_descriptions);
        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230305_track_types);
        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230305_playlist.json");
        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(svcIntent);
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and only swaps the playlist later, then scrolls to the row
     * saved by savePlaybackState (0 by default). On a first launch it may also start track 0,
     * sharing that job with onServiceConnected.
     */
    private void setupAdapter() {
        if(null == recyclerView) {
            return;
        }

        if(null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio230305));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(null != prefs) {
            int setPosition = prefs.getInt(PREF_LIST_INDEX, 0);
            if(null != layoutManager) {
                layoutManager.scrollToPosition(setPosition);
            }
        }

        if((initialLoad) && (null != playlist) && (null != audioService)) {
            boolean activePlaylist = playlist.matches(audioService.getPlaylist());
            // Track 0 starts only when the service is stopped, or paused on a different playlist;
            // playback of this playlist is never interrupted.
            if(audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                playTrackAt(0);
            }
            initialLoad = false;
        }
    }

    /**
     * Shared preferences file holding the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode repeatMode;
        if(null != prefs) {
            // The stored name goes through valueOf, so an unknown stored name throws
            // IllegalArgumentException. The playlist, service and OFF fallbacks below are used
            // only when prefs is null.
            repeatMode = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }

        if(null == repeatMode) {
            if(null != playlist) {
                return playlist.repeatMode;
            }
            if(null != audioService) {
                return audioService.getRepeatMode();
            }
            repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode shuffleMode;
        if(null != prefs) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }

        if(null == shuffleMode) {
            if(null != playlist) {
                return playlist.shuffleMode;
            }
            if(null != audioService) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is), plus the playlist's playback state and
     * current index, in the activity's own preferences. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if(null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                if(null != edit) {
                    edit.putInt(PREF_LIST_INDEX, index);

                    if(null != playlist) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist matches
     * it; used as the guard before most service-directed actions.
     */
    private boolean isPlayingThisPlaylist() {
        return ((null != audioService) && (null != playlist) && (playlist.matches(audioService.getPlaylist())));
    }

    private void stopBlinking() {
        if((null != titleBlinker) && (null != currentTimeView)) {
            titleBlinker.stop();
            // Visibility is restored because the blinker may have stopped on a hidden tick.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings is a special permission checked with
        // Settings.System.canWrite; on older versions it is treated as granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE blocks ringtone setting.
        return (null == telephonyManager) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view as a progress cue, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void updateRefreshMenu() {
        boolean startWhenReady;
        if(null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void resetSeekBar() {
        if(null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the progress cue and clears any deferred request for it.
     */
    private void stopRefreshIndicator() {
        if(null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the bar from the service: disabled unless the service plays this playlist, and
     * with a prepared track the maximum is the duration, the position and total time are shown
     * (0:00 for -1), and progressUpdater is scheduled while playing. The listener seeks only for
     * user drags on this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(null != seekBar) {
            if((null == audioService) || !(isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if(audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if(null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String position;
                final int pos = audioService.getPosition();
                if(pos != -1) {
                    seekBar.setProgress(pos);
                    position = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    position = "0:00";
                }
                setCurrentTime(position);
                final int duration = audioService.getDuration();
                String total;
                if(duration != -1) {
                    total = TimeFormatter.format(duration);
                } else {
                    total = "0:00";
                }
                setTotalTime(total);

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if(fromUser && (null != audioService)) {
                        if(isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts, because
     * the manager takes it from there.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.action.SAVE",
                null, this, Audio230305_PlaylistManager.class);
        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230305_playlist.json");
        Audio230305_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }

    private void startBlinking() {
        if(null != titleBlinker) {
            titleBlinker.start();
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 when a row has no adapter position, so negative positions are
        // ignored.
        if(position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        // Entries carry the track index as their item id. Invalid indexes get no entries, and the
        // ringtone entry needs telephony as well as its switch.
        if((null != playlist) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(null != item) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if((ringtoneEnabled) && (hasTelephony())) {
                contextMenu.add(MENU_GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled) {
                contextMenu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230305_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static checker with the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is
     * pending, the flow continues with the storage check; if not, the request is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service the local current index; pause and stop go straight to the service.
     * Previous and next control the service only while it plays this playlist; otherwise they just
     * move the local index and refresh the rows, and no playback starts.
     */
    @Override
    public void onClick(View view) {
        if(null == view) {
            return;
        }

        switch(view.getId()) {
            case R.id.play:
                if(null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    int trackIndex = ((null != playlist) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if(null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if(isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between sequential and shuffle, with a toast confirming the new state.
                if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the entry's group, with the item id as the track index. Track info only opens
     * the progress dialog, and onPrepareDialog then starts the fetch. Ringtone, notification and
     * alarm first need write-settings, then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // Items with id -1 were not built by onCreateContextMenu and are passed to the
        // superclass.
        if(index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if(groupId == MENU_GROUP_TRACK_INFO) {
            if(null != playlist) {
                AudioItem audioItem = playlist.getItem(index);
                if(null != audioItem) {
                    audioItem.type.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch(groupId) {
            case MENU_GROUP_RINGTONE:
                if(ringtoneEnabled) {
                    // With write access already granted, the storage check runs next; otherwise
                    // the write-settings request runs first and onActivityResult continues the
                    // chain.
                    if(canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ALARM:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        checkPermissionAndSetRingtone(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SHARE:
                if(shareEnabled) {
                    Intent shareIntent = null;
                    if(null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(null != audioItem) {
                            String shareText = getNowPlayingText(audioItem);
                            // Falls back to the listening_to text built from the app label for
                            // accentColor.
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(null != shareIntent) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_CACHE_AND_PLAY:
                if(null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Cached downloads apply only to cacheable, non-live items; the bound service
                    // is called directly, or the service is started with the uri and AUTOPLAY
                    // true.
                    if((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if(null != cacheService) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent svcIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                    audioItem.uri);
                            svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                    true);
                            startService(svcIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if(null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if((null != audioItem) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if(null != cacheService) {
                            cacheService.download(audioItem.uri, false, false);
                            return true;
                        }
                        Intent svcIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                audioItem.uri);
                        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                false);
                        startService(svcIntent);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if((null != playlist) && (null != cacheService)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(null != audioItem) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_TRACK_ALT:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_PAUSE_PLAYBACK:
                if((null != audioService) && (null != playlist) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case MENU_GROUP_STOP_PLAYBACK:
                if((null != audioService) && (null != playlist) &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            case MENU_GROUP_RESET_TRACK:
                if((null != audioService) && (null != playlist)) {
                    boolean stateChanged = false;
                    // On the playing playlist the service also seeks to 0; in both cases the cache
                    // entry's version goes back to 0 when the cache service is bound.
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(null != cacheService) {
                            cacheService.setItemVersion(playlist.getUri(index), 0);
                        }
                        stateChanged = true;
                    } else if(null != cacheService) {
                        cacheService.setItemVersion(playlist.getUri(index), 0);
                        stateChanged = true;
                    }
                    if(stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE_FILE:
                if(null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if(null != audioItem) {
                        if(null != cacheService) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent svcIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        svcIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                audioItem.uri);
                        startService(svcIntent);
                        return true;
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; known groups whose conditions fail break
                // out and still report the item as handled.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores track-info and menu state from the bundle, and then
     * picks the playlist source. An expandable playlist is loaded asynchronously unless the
     * manager is already busy; a plain one is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230305_activity_title);

        ViewStub toolStub = (ViewStub) findViewById(R.id.music_controls);
        if(null != toolStub) {
            toolStub.setLayoutResource(R.layout.music_controls);
            toolStub.setInflatedId(View.NO_ID);
            // The controls layout is inflated into the stub's place; if that yields no view, the
            // stub is hidden.
            if(null == toolStub.inflate()) {
                toolStub.setVisibility(View.GONE);
            }
        }

        if(null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(null != playButton) {
            playButton.setOnClickListener(this);
        }
        if(null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance from AppColors; the share fallback texts use it.
        if(accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        boolean savedShowingTrackInfo;
        if(null != savedInstanceState) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // Determine if we were getting track info (such as due to screen rotation)
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);
            if(null != pendingItem) {
                // An interrupted fetch counts as showing track info, so the playlist below is
                // requested with a maximum age of 0 instead of one day.
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if(null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_START);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        } else {
            savedShowingTrackInfo = false;
        }

        // Only a fresh launch may auto-play; a recreated activity keeps the current playback.
        initialLoad = (null == savedInstanceState);

        // Do we have an async task loading a playlist?
        if(!(Audio230305_PlaylistManager.isLoading(this))) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230305_track_types, R.array.Audio230305_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Example: neither flag set gives the one-day maximum; either flag set gives 0.
                final boolean obsolete = ((!showingTrackInfo) && (!savedShowingTrackInfo));
                long maxAgeMilliseconds = (obsolete) ? 86400000L : 0L; // one day
                loadPlaylist(maxAgeMilliseconds); // Start loading a playlist asynchronously
            } else {
                // Non-expandable tracks become a playlist here from the four resource arrays, with
                // the saved modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230305/playlist_712534_617121_230305";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio230305_track_files, R.array.Audio230305_track_titles,
                        R.array.Audio230305_track_descriptions, R.array.Audio230305_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build(); // Use bundled tracks immediately
                setupAdapter();
            }
        } else {
            // When a load is already running, its broadcast will deliver the playlist; a fresh
            // instance only works out whether the refresh action belongs in the menu.
            if(null == savedInstanceState) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio230305_track_types, R.array.Audio230305_track_files);
            }

            if(Audio230305_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(null != display) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1); // will be updated when swatch is ready
    }

    /**
     * DIALOG_TRACK_INFO is built once with an empty layout and refilled in onPrepareDialog each
     * time it is shown; closing it clears showingTrackInfo. Cancelling the progress dialog cancels
     * the running details task and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item shows as a toolbar action only when showShareAction is set; otherwise it
        // is removed.
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a progress cue deferred
        // by updateRefreshMenu is applied now that the item exists.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The blinker is stopped and any details fetch cancelled, so no callback runs after
        // destruction.
        titleBlinker.stop();

        if(null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that are not handled, including both shuffle entries, fall through to the
        // superclass.
        boolean handled;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so setupAdapter
                // scrolls back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if(null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // With a prepared track the text is listening_to plus the now-playing title
                // (skipped when it reads no_track), then the uri if the item has one. Without one,
                // the local current item is described; empty text falls back to the app label.
                if((null != audioService) && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if((null != currentTitle) && (currentTitle.length() > 0) &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((null != currentItem) && currentItem.hasUrl()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if((null != playlist) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries return false after changing the mode, so the superclass also
                // receives them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if(!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved each time the screen loses focus.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Track info: each optional section's header, line and text are shown or hidden together, and
     * the description scroll is restored after layout. Progress: the details fetch for pendingItem
     * starts, or the dialog is removed when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACK_INFO) {
            if((showingTrackInfo) && (null != trackInfoView)) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(null != titleTextView) {
                    if((null != trackInfoTitle) && (trackInfoTitle.length() > 0)) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if((null != trackInfoArtist) && (trackInfoArtist.length() > 0)) {
                    if(null != artistHeaderView) {
                        artistHeaderView.setVisibility(View.VISIBLE);
                    }
                    if(null != artistLineView) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if(null != artistTextView) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(null != artistHeaderView) {
                        artistHeaderView.setVisibility(View.GONE);
                    }
                    if(null != artistLineView) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if(null != artistTextView) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if((null != trackInfoAlbum) && (trackInfoAlbum.length() > 0)) {
                    if(null != albumHeaderView) {
                        albumHeaderView.setVisibility(View.VISIBLE);
                    }
                    if(null != albumLineView) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if(null != albumTextView) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(null != albumHeaderView) {
                        albumHeaderView.setVisibility(View.GONE);
                    }
                    if(null != albumLineView) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if(null != albumTextView) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if((null != trackInfoYear) && (trackInfoYear.length() > 0)) {
                    if(null != yearHeaderView) {
                        yearHeaderView.setVisibility(View.VISIBLE);
                    }
                    if(null != yearLineView) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if(null != yearTextView) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(null != yearHeaderView) {
                        yearHeaderView.setVisibility(View.GONE);
                    }
                    if(null != yearLineView) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if(null != yearTextView) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if((null != trackInfoShoutcast) && (trackInfoShoutcast.length() > 0)) {
                    if(null != shoutCastHeaderView) {
                        shoutCastHeaderView.setVisibility(View.VISIBLE);
                    }
                    if(null != shoutCastLineView) {
                        shoutCastLineView.setVisibility(View.VISIBLE);
                    }
                    if(null != shoutCastTextView) {
                        shoutCastTextView.setText(trackInfoShoutcast);
                        shoutCastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(null != shoutCastHeaderView) {
                        shoutCastHeaderView.setVisibility(View.GONE);
                    }
                    if(null != shoutCastLineView) {
                        shoutCastLineView.setVisibility(View.GONE);
                    }
                    if(null != shoutCastTextView) {
                        shoutCastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if((null != trackInfoDescription) && (trackInfoDescription.length() > 0)) {
                    if(null != descriptionHeaderView) {
                        descriptionHeaderView.setVisibility(View.VISIBLE);
                    }
                    if(null != descriptionLineView) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if(null != descriptionTextView) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(null != descriptionHeaderView) {
                        descriptionHeaderView.setVisibility(View.GONE);
                    }
                    if(null != descriptionLineView) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if(null != descriptionTextView) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_PROGRESS) {
            final AudioItem item = pendingItem;
            if(null != item) {
                // Live streams use StreamMetadataTask, unless the uri equals lastBadHtml, in which
                // case empty details are shown at once.
                if(item.type.isLive()) {
                    if(isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
                        infoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(item, info);
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    infoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened inside the playlist folder when one is set. Example:
                        // folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                        String objectName = ((null != folder) && (!"".equals(folder))) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(objectName)});
                    } catch(IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if(null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                // Other items are handed to FileInfoTask by uri.
                FileInfoTask fileInfoTask = new FileInfoTask(callback);
                infoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item means there is nothing to fetch, so the progress dialog is removed
            // on the handler's thread.
            if(null != handler) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; repeat defaults
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(null != shuffleMenuItem) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if(null != shuffleSubmenu) {
                int selectedShuffleItemID = (getShuffleMode() ==
                        ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedShuffleItem = shuffleSubmenu.findItem(selectedShuffleItemID);
                if(null != selectedShuffleItem) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(null != repeatMenuItem) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if(null != repeatSubmenu) {
                int selectedRepeatItemID = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        selectedRepeatItemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeatItemID = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedRepeatItem = repeatSubmenu.findItem(selectedRepeatItemID);
                if(null != selectedRepeatItem) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted storage permission sets the sound for pendingTrackIndex with the type matching
        // the request code; a refusal only clears the pending request.
        switch(requestCode) {
            case REQUEST_SET_RINGTONE:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After returning to the screen, the manager's status decides: EXPANDED rebuilds the
        // playlist, SAVED reloads it.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio230305_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // one day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(null != pendingItem) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO_ITEM, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read live from the open dialog, so the description reopens at the
        // same place.
        if((showingTrackInfo) && (null != trackInfoView)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_PROGRESS_START, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with its START action unless a bind is already active or pending,
     * binds the cache service, and registers the three receivers, each only if not yet registered.
     * The seek bar is then refreshed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if(!(serviceBound) && !(bindRequested)) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!(cacheBound)) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(null == audioReceiver) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(null != audioReceiver) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if(null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(null != ringtoneReceiver) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230305.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(null != playlistReceiver) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on leaving unless the manager is already saving one.
        if((playlistExpandable) && !(Audio230305_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if(null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both player flags, so the next onStart binds again.
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(null != audioReceiver) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(null != ringtoneReceiver) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(null != playlistReceiver) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means the swatch has no primary color, so the controls bar keeps its background; the
        // secondary color, possibly -1, goes to applyThemeColors.
        if(primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlsBarView = (LinearLayout) findViewById(R.id.music_controls);
            if(null != controlsBarView) {
                controlsBarView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The superclass calls this to set the screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
