/*
 * Shows an audio playlist screen that plays tracks through a bound AudioService, tracks their
 * cache state through a bound AudioCacheService, and lets the user set a track as ringtone,
 * notification or alarm sound through SetRingtoneService. The playlist either comes from a
 * separate playlist manager service, which loads, expands and saves it and answers with broadcasts
 * handled by PlaylistManagerReceiver, or is built directly from resource arrays in onCreate.
 * onStart binds both services and registers three receivers, and onStop may save the playlist,
 * then unbinds and unregisters them, so those bindings live between the two callbacks. The
 * activity's playlist and the service's playlist are reconciled whenever either side changes, and
 * shuffle and repeat modes persist in SharedPreferences. Setting a sound runs a two-step
 * permission flow, write-settings then storage, carrying the pending type and track index across
 * dialogs.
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
 * Receives row clicks and context-menu requests from PlaylistAdapter through the two listener
 * interfaces, and clicks from the transport buttons through View.OnClickListener; all three end up
 * in onItemClick, onCreateContextMenu or onClick below.
 */
public class Audio230344 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Named SharedPreferences file holding REPEAT_MODE and PLAYLIST_MODE, written by setRepeatMode
     * and setShuffleMode and read by getRepeatMode and getShuffleMode. It is separate from
     * getPreferences(MODE_PRIVATE), which stores the list position and player keys below.
     */
    private static final String PREFS_NAME = "com.torlavo.kpopringtones.notificationskpopmobile." + "AudioActivity";
    /**
     * Passed as the FILENAME extra to the playlist manager for LOAD, EXPAND and SAVE, so all three
     * operations work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio230344" + "_playlist.json";
    /**
     * Handed to the cache service in cacheConnection through requestSave as soon as the binding
     * connects.
     */
    private static final String CACHE_FILENAME = "Audio230344" + "_cache.dat";
    /**
     * The three keys below live in the activity's own getPreferences store; savePlaylistPosition
     * writes all three, and only LIST_INDEX_KEY is read back, by refreshPlaylistView to restore
     * the scroll position.
     */
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Bundle keys for the onSaveInstanceState and onCreate round trip of the track info dialog,
     * the refresh action state and the status line; each put in onSaveInstanceState has a matching
     * get in onCreate.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_ACTION_PROGRESS = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; used as the maximum playlist age for
     * loadPlaylist on a normal create and when onRestart finds a saved playlist.
     */
    private static final long CACHE_24_HOURS = 86400000L;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ringtone type code 1, 2 or 3 waiting for a permission answer, or -1 when nothing is pending;
     * it is also used as the runtime permission request code. Set and cleared together with
     * pendingTrackIndex.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting for a permission answer, -1 when none; read by
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrackIndex = -1;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog: DIALOG_TRACK_METADATA is the spinner
     * shown while a track info task runs, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_METADATA = 3;

    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarColor;
    /**
     * -1 until onCreate replaces it with AppColors.getDefaultColor; used to pick the app label for
     * share text when no track text is available.
     */
    int colorTheme = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Starting value only; applyToolbarTheme, called from onCreate and onToolbarSwatchReady,
     * replaces it before the controls are tinted.
     */
    private int accentColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Tint for inactive shuffle and repeat indicators, derived from accentColor in
     * applyToolbarTheme.
     */
    private int dimColor = -536870913;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;

    private CacheSyncTask cacheTask;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True between cacheConnection's onServiceConnected and onStop or a disconnect; onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheBound;

    /**
     * serviceBound means the connection callback has run; serviceBinding is set before bindService
     * so onStart does not bind a second time while a connection is still pending. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True only when onCreate ran without saved state; whichever of onServiceConnected or
     * refreshPlaylistView first sees both a playlist and a service consumes it and sets it false.
     */
    private boolean initialLoad;
    /**
     * True when the playlist is managed by the playlist manager service (load, expand, save)
     * rather than built straight from resources; it gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Current phase of the paused-time blink; flipped by blinkTimer on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu replays the animation when this is true, and it survives rotation
     * through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu action is kept; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Refresh action captured in onCreateOptionsMenu; null when the action was removed, in which
     * case the animation calls only record startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in the
     * instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    private Playlist playlist;
    private LoadTask pendingDialogTask;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The fields below hold the content of the track info dialog: showTrackInfo fills them,
     * onPrepareDialog renders them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null means a metadata request is in flight. It is
     * saved as a parcelable so onCreate can tell a dialog was up (hadDialog) and load the playlist
     * with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelled when the spinner dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the live stream whose last metadata request failed; hasNewHtml compares against it so
     * that stream is not queried again, and it survives recreation through the saved state.
     * volatile makes a write on one thread visible to readers on another.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each tick flips the current-time view between visible and invisible. The timer is started
     * when playback is paused and stopped, with the view forced visible, on Preparing, Stopped and
     * Playing, so only a paused position blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs when the AudioService binding completes: stores the service from the binder, refreshes
     * the seek bar, restarts the blink for a paused service, reconciles the two playlists, applies
     * the one-time autoplay rule and restores the indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the screen connects would otherwise show a
            // steady time, because the Paused broadcast was sent before the receiver existed.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases: a service with no playlist is given this one; a service whose playlist
            // matches this one is kept and its object adopted here and in the adapter, so the
            // current index and playback state come from the service; a service on some other
            // playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // initialLoad is true only on a fresh create, so the first track is started at most
                // once per launch and never again after rotation or reconnect. It starts only when
                // the service is idle, or paused on a different playlist.
                if (initialLoad) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // Indicators are redrawn from the stored preferences after the playlist change, since
            // getShuffleMode and getRepeatMode read prefs first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service; on connect it stores the service and asks it to save under
     * CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.requestSave(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost cache connection also drops pendingDialogTask.
            pendingDialogTask = null;
        }
    };

    /**
     * Polls the service position once per second while it plays. It reschedules itself only when
     * isPlaying is true, so the chain ends by itself on pause or stop; a position of -1 means none
     * is known and the label shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    String defaultTimeTitle = "0:00";
                    setTimeCurrent(defaultTimeTitle);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // *************************************************************************
    // Inner Classes
    // *************************************************************************

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED replace the playlist and sync
     * it to the service, NOT_LOADED falls back to expanding from resources, and an expansion error
     * stops the refresh animation. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It expands to service != null &&
                // (servicePlaylist == null || servicePlaylist.matches(playlist)): no service gives
                // false, a service with no playlist or one on this playlist gives true, and a
                // service on another playlist gives false, so playback elsewhere is not taken
                // over.
                boolean restart = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Modes come from preferences, not from the loaded file, so the user's last choice
                // overrides whatever was saved with the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static holder on its class rather
                // than in the broadcast extras.
                Playlist loaded = Audio230344_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio230344.this.playlist = loaded;
                    Audio230344.this.playlist.repeatMode = repeatMode;
                    Audio230344.this.playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and playback state over to the loaded
                    // playlist before it becomes the service's playlist; see syncServicePlaylist.
                    syncServicePlaylist(Audio230344.this.playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded playlist, now carrying the preference modes, back
                    // through the manager's SAVE action.
                    savePlaylistToService();
                    if (restart) {
                        audioService.setPlaylist(Audio230344.this.playlist);
                        audioService.startIndex = 0;
                    }

                    Audio230344.this.updateSeekBar();
                    // The replaced playlist may arrive while the service is paused on it, and the
                    // blink would otherwise stay off until the next Paused broadcast.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays;
                // expandPlaylist asks the manager to save afterwards, so the next load can
                // succeed.
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restart = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio230344_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not an expanded playlist was available, so the spinner started
                // by expandPlaylist always ends on this broadcast.
                stopRefreshAnimation();
            } else {
                if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // The STATUS extra carries a PlaylistStatus constant name; valueOf throws
                        // IllegalArgumentException for any other name. Only ERROR_EXPANDING needs
                        // handling, because expansion is the only operation that starts the
                        // refresh animation.
                        String str_status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                        if (str_status != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(str_status);
                            switch (status) {
                                case ERROR_EXPANDING:
                                    stopRefreshAnimation();
                                    break;
                                case ERROR_SAVING:
                                case ERROR_LOADING:
                                default:
                                    break;
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-URI flag and state
     * with what the audio service is doing, returning Boolean.TRUE when any entry changed;
     * onPostExecute then redraws the list. The activity field must be set before execute, because
     * every step reads playlist, audioCacheService and audioService through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio230344 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist == null) || (activity.audioCacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }

                return Boolean.valueOf(updated);
            } else {
                // Read once per run: removeUnused is whether caching is enabled and downloadQueued
                // is whether queued items should download automatically.
                boolean removeUnused = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item is trusted only when the service is playing this
                    // same playlist. Otherwise currentItem is AudioItem.empty(), and isCurrent is
                    // only ever used together with allowAutoPlay.
                    boolean allowAutoPlay = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = allowAutoPlay ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i = 0;

                    // The loop checks isCancelled on every item so onStop's cancel(true) ends the
                    // pass early.
                    for (int size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flag is cleared unless caching is enabled and the file is
                                // actually on disk. Example: a flagged entry with caching on and
                                // its file present stays flagged; the same entry with the file
                                // deleted, or with caching off, is unflagged and marks the pass as
                                // updated.
                                if (cacheItem.flagged && !(removeUnused && Audio230344.isCached(activity, uri))) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are downloaded only with auto-download on, and
                                // only for cacheable items that are not live streams.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING state left on an entry that is not
                                    // the service's current track is stale, so it is reset to
                                    // STOPPED.
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!allowAutoPlay || !isCurrent) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: playing while
                            // streaming becomes STREAMING, playing otherwise becomes PLAYING, and
                            // paused becomes PAUSED; a stopped service leaves the entry as it is.
                            if (allowAutoPlay && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service there is no playback state to mirror, so only
                    // the flag cleanup runs.
                    int i = 0;
                    for (int size = activity.playlist.size(); i < size && !isCancelled(); ++i) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String uri = audio.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged && !(removeUnused && Audio230344.isCached(activity, uri))) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }

                return Boolean.valueOf(updated);
            }
        }

        @Override
        protected final void onPostExecute(Object pair) {
            // The result is always the Boolean returned by doInBackground; a cancelled task or a
            // missing list skips the redraw.
            if (!isCancelled() && ((Boolean) pair) && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the transport controls from AudioService broadcasts. Every broadcast is ignored
     * unless the service's playlist matches this one, so playback started from another playlist
     * never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name, since valueOf rejects a
                // null or unknown name with an exception; the PLAYER_TYPE extra is read but not
                // used.
                String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the time to 0:00 before the new
                    // track has a position; the blink stops so the time stays visible.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle((audioService.getNowPlayingText()));
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it currently shows the no_track
                        // message, which is kept so the user still sees why nothing plays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the current position on screen and starts the blink to mark it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show each track's playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {

                // SEEK_POSITION uses the same units as the service's getDuration, which
                // updateSeekBar set as the bar maximum, and TimeFormatter formats it for the
                // label.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeCurrent(TimeFormatter.format(newPosition));
                }

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message; a non-empty text arriving while the
                // service is stopped becomes blank, unless the no_track message is currently
                // shown.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {

                // The service's error message replaces the title and, through setTrackTitle, the
                // saved statusText.
                String msg = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }


    // *************************************************************************
    // Private
    // *************************************************************************

    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                if (item.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }

                nowPlayingText = trackTitle;
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Type codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound; the same codes
     * are the context-menu group ids and the runtime permission request codes, which lets
     * onRequestPermissionsResult map an answer back to a RingtoneManager type. The pending type
     * and index are stored first so every dialog callback can reach them.
     */
    private void startSetRingtoneWithPermission(int type, int trackIndex) {

        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user to
            // confirm; OK asks for the permission, while Cancel or dismissing the dialog clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String str_rationale = getString(R.string.file_save_permission_request);

                this.showConfirmDialog(
                        str_rationale,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio230344.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested at once; the answer arrives in
                // onRequestPermissionsResult under the type code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the sound is set immediately and the pending state
            // cleared; a type outside 1 to 3 does nothing.
            switch (type) {
                case 1:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist, passing the file name and the
     * maximum age in milliseconds; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.action.LOAD", null, this, Audio230344_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Whether the cached file for the given URI exists on disk.
    private static boolean isCached(Audio230344 activity, String uri) {
        // Static and given the activity explicitly; CacheSyncTask calls it from its background
        // pass through its own activity reference. A missing cache service or an empty URI gives
        // false without touching the disk.
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Called by the track info task listeners and the asset-open failure path. It clears the
     * pending request, then on the UI thread removes the spinner, fills the dialog fields from the
     * item and the fetched info, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio230344.this.removeDialog(DIALOG_TRACK_METADATA);
                    String shoutcast = "";
                    // Compared by reference, so only the object returned by TrackInfo2.empty()
                    // counts as no data. With real data the title becomes the item title, two line
                    // breaks and the song title, and the stream section lists status, listeners,
                    // peak, maximum and bitrate, one per line.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            Audio230344.this.trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            Audio230344.this.trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online, zero as offline.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + newLine + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast = shoutcast + newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast = shoutcast + newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast = shoutcast + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        Audio230344.this.trackInfoTitle = item.title;
                    }

                    Audio230344.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections.
                    Audio230344.this.trackInfoArtist = "";
                    Audio230344.this.trackInfoAlbum = "";
                    Audio230344.this.trackInfoYear = "";
                    Audio230344.this.trackInfoDescription = item.description;
                    Audio230344.this.trackInfoScrollY = 0;
                    Audio230344.this.showingTrackInfo = true;
                    Audio230344.this.showDialog(DIALOG_TRACK_INFO);
                    Audio230344.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a playlist to the service while keeping the service's place in it. If the service
     * already holds a playlist that is neither equal to the activity's playlist nor matching the
     * given one, it returns without any hand-over. Both callers set the playlist field to the
     * argument first, so the equality check and the argument refer to the same list.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // Finds the service's current track in the new list. Example: the service
                    // reports index 3, but the item there is not its current item because the
                    // order changed; the current item found at index 5 of the new list, by
                    // identity or else by URI, becomes the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = playlist.indexOf(currentTrack);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state so rows and menus show it as
                // playing or paused.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SEQUENTIAL and any unknown mode show the plain shuffle icon in dimColor; SHUFFLE keeps the
     * icon and uses accentColor. The view is looked up each time because the controls are inflated
     * from a stub.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int accentColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    accentColor = this.dimColor;
                    break;
                case SHUFFLE:
                    accentColor = this.accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    accentColor = this.dimColor;
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to both playlists. The service's playlist is reshuffled only when its
     * order differs from the activity's, so when both refer to the same object, as after
     * onServiceConnected adopts it, the list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getShuffleMode can restore it with valueOf; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * OFF and unknown modes show the repeat icon dimmed, ONE_TRACK shows the repeat-one icon in
     * the accent color, ALL_TRACKS shows the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int accentColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    accentColor = this.dimColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    accentColor = this.accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    accentColor = this.accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    accentColor = this.dimColor;
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Unlike shuffle, which edits the service's playlist, repeat mode is passed to the service
     * through its own setter and also stored on the activity's playlist and in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or an
     * outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playback runs and the
     * service is on this playlist. Both buttons are looked up lazily in case the stub was inflated
     * later.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean match = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (match) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (match) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI other than the last failed one. Example: after a stream fails,
     * lastBadHtml holds its URI, so asking again for that stream returns false and onPrepareDialog
     * shows empty info instead of querying it.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false on Android 6.0 or later: after confirmation, opens the
     * system write-settings screen for this app; onActivityResult then continues with the stored
     * type and index if the permission was granted.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = trackIndex;

        String str_rationale = getString(R.string.write_settings_permission_request);

        this.showConfirmDialog(
                str_rationale,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                Audio230344.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are dropped. One Toast is reused, so rapid clicks replace the text
     * instead of queueing toasts.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() <= 0) {
                return;
            }
        } else {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (this.toast != null) {
            this.toast.setText(msg);
            this.toast.show();
        }

    }

    /**
     * A primaryColor of -1 means no explicit color: the accent then comes from the text color of
     * the toolbar theme, and keeps its previous value if no theme is found. dimColor is the
     * theme's inactive variant of the accent, falling back to the accent itself, and both are
     * applied to every control of the player bar.
     */
    private void applyToolbarTheme(int primaryColor) {

        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = primaryColor;
        }

        this.dimColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone for ringtones; each failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back with the RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneForType(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds can be
                    // set on devices without telephony.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();

        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }

    }

    /**
     * Marks the index as current and starts it through the service. The item is looked up through
     * the adapter, so with no adapter or no item at that index nothing starts.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoPlay(false);
                // The play intent carries the track index; the same intent is used to bind when no
                // binding exists, and onServiceConnected will then refresh the seek bar.
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Clearing the cached view makes the next updateSeekBar with a prepared service
                // write the service's now-playing text into the title.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildAnalyticsEvent() {
        String activityTypeForEvent = "Audio";
        return activityTypeForEvent.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for
     * anything else; callers pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        int ringtoneTypeNameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(ringtoneTypeNameId);
    }

    /**
     * statusText is recorded even when the view is missing, so saved state and the no_track
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }

    }

    /**
     * Sends EXPAND to the playlist manager with the resource array ids for files, titles,
     * descriptions and types. Before that it stores, in the manager's static holder, a playlist
     * built from an expander carrying the id, the current modes and this class name. The manager
     * answers with PLAYLIST_EXPANDED or ERROR, and saves the result because SAVE_AFTER_EXPANDING
     * is true.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio230344_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230344/playlist_712534_617121_230344";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio230344_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230344_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230344_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230344_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230344_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, then scrolls back to
     * the saved list position.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio230344));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int pos = pref.getInt(LIST_INDEX_KEY, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(pos);
            }
        }

        // Same one-time start rule as onServiceConnected: on a fresh launch, track 0 starts when
        // the service is stopped, or paused on a different playlist; whichever path sees both
        // playlist and service first consumes initialLoad.
        if (this.initialLoad && this.playlist != null && this.audioService != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            boolean isSame = this.playlist.matches(servicePlaylist);
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                this.playTrackAt(0);
            }

            this.initialLoad = false;
        }

    }

    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing is stored; a stored name that is no
     * RepeatMode constant makes valueOf throw. The playlist, service and OFF fallbacks apply only
     * if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = this.getPrefs();
        if (pref != null) {
            String repeatMode_name = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatMode_name);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme for shuffle: PLAYLIST_MODE defaults to SEQUENTIAL, with the fallbacks used only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = this.getPrefs();
        if (pref != null) {
            String str_shuffleMode = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(str_shuffleMode);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * playlist's playback state and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaylistPosition() {
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this one, whether it is playing, paused or stopped;
     * used as the gate for all service-driven UI updates.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 there is no runtime check for writing system settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean start;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        } else {
            start = true;
        }

        startProgressWhenReady = start;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. It is enabled only
     * while the service is on this playlist; once the service is prepared, the maximum becomes the
     * duration and the position labels are filled, and a playing service starts the
     * once-per-second polling.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String defaultTimeTitle;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        defaultTimeTitle = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        defaultTimeTitle = "0:00";
                    }

                    setTimeCurrent(defaultTimeTitle);

                    int duration = audioService.getDuration();
                    String defaultTotalTimeTitle = "0:00";
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1) {
                        defaultTotalTimeTitle = TimeFormatter.format(duration);
                    }

                    setTimeTotal(defaultTotalTimeTitle);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the label updates in either case so the drag shows its target time.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Despite its name this goes to the playlist manager, not the audio service: the current
     * playlist is placed in the manager's static holder and a SAVE request is sent with the file
     * name.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.action.SAVE", null, this, Audio230344_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio230344_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // *************************************************************************
    // PlaylistAdapter.ItemClickListener Interface
    // *************************************************************************

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // *************************************************************************
    // PlaylistAdapter.ContextMenuListener Interface
    // *************************************************************************

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Menu items use the row position as item id and the action code as group id: 6 track
        // info, 1 ringtone (phone devices only), 2 notification, 3 alarm, 4 share.
        // onContextItemSelected dispatches on these group ids.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (contextRingtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (contextNotificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // *************************************************************************
    // Overridden Methods
    // *************************************************************************

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = this.getString(R.string.Audio230344_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityTypeForAnalytics = "Audio";
        return activityTypeForAnalytics;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentActivityNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentActivityNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through the static shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // pending, the flow continues to the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    startSetRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            int id = view.getId();

            // Play hands the activity's playlist to the service and starts the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the rows are redrawn, with nothing
                // played.
                if (isCurrentPlaylistPlaying()) {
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, this.audioService.getClass()));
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS, then back to OFF. Each change shows a toast naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else {
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateContextMenu. RecyclerView.NO_POSITION is
        // -1 and is passed to super.
        int trackIndex = item.getItemId();
        if (trackIndex != RecyclerView.NO_POSITION) {
            AudioItem audio = null;
            boolean logEvent = false;
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need the write-settings permission; with it the storage
                // permission step follows, otherwise the settings screen is requested with the
                // same type and index.
                case 1:
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            startSetRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    if (contextShareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                // Share text comes from the tapped row's item, with the app label
                                // as fallback.
                                String nowPlayingText = buildNowPlayingText(playlistItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, colorTheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            // Storing the item and showing the spinner dialog is all that happens
                            // here; onPrepareDialog picks the item up from pendingTrackItem and
                            // starts the fetching task.
                            audio.type.isLive();
                            // show metadata request
                            pendingTrackItem = audio;
                            showDialog(DIALOG_TRACK_METADATA);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audio = playlist.getItem(trackIndex);
                        // Groups 11 and 12 download the item, the first with autoplay and the
                        // second without, through the bound cache service or, when unbound,
                        // through a DOWNLOAD intent carrying the URI.
                        if (audio != null && audio.isCacheable() && !audio.type.isLive()) {
                            AudioCacheService service = audioCacheService;
                            if (service != null) {
                                service.download(audio.uri, false, true);
                            } else {
                                Intent i = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audio.uri);
                                i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            logEvent = true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audio = playlist.getItem(trackIndex);
                        if (audio != null && audio.isCacheable() && !audio.type.isLive()) {
                            AudioCacheService service = audioCacheService;
                            if (service != null) {
                                service.download(audio.uri, false, false);
                            } else {
                                Intent i = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audio.uri);
                                i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both play groups start the tapped track and count as an analytics event.
                    playTrackAt(trackIndex);
                    logEvent = true;
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is on this playlist and the
                        // index is playable.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Rewinds a track of the service's current playlist and resets the cached
                        // item's version to 0; when the service is on another playlist, only the
                        // version reset is done, through the cache service. The list redraws
                        // whenever something was applied.
                        boolean applied = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemVersion(playlist.getUri(trackIndex), 0);
                            }
                            applied = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemVersion(playlist.getUri(trackIndex), 0);
                            applied = true;
                        }

                        if (applied) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            if (audioCacheService != null) {
                                // Deletion goes through the bound cache service, or through a
                                // DELETE intent when it is not bound.
                                audioCacheService.deleteCachedFile(audio.uri);
                            } else {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audio.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Only the download-with-autoplay and play groups set logEvent.
            if (logEvent) {
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the player-controls stub, wires the buttons and the list, restores dialog and
     * refresh state, then chooses the playlist source, and finally sets the volume stream, loads
     * the banner ad, records the rotation and tints the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230344_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (colorTheme == -1) {
            colorTheme = AppColors.getDefaultColor(this);
        }

        boolean hadDialog = false;
        if (savedInstanceState != null) {
            // set track info view state
            this.showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            // A saved pending item means the metadata spinner was up, so the dialog is shown again
            // and the load below skips the 24-hour cache.
            pendingTrackItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                hadDialog = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_ACTION_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        // A fresh create, with no saved state, is the only case that may autoplay; see
        // onServiceConnected and refreshPlaylistView.
        this.initialLoad = savedInstanceState == null;
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Only on a fresh create are the refresh flags computed here,
        // since recreation restored them.
        if (Audio230344_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230344_track_types, R.array.Audio230344_track_files);
            }
            if (Audio230344_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230344_track_types, R.array.Audio230344_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // With a track info dialog showing or pending the max age is 0, otherwise 24
                // hours.
                if (!this.showingTrackInfo && !hadDialog) {
                    maxAge = CACHE_24_HOURS;
                } else {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built straight from the resource arrays with the
                // stored modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230344/playlist_712534_617121_230344";
                expander = expander.fromResources(this, R.array.Audio230344_track_files, R.array.Audio230344_track_titles,
                        R.array.Audio230344_track_descriptions, R.array.Audio230344_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // OK and cancel both clear showingTrackInfo so the dialog is not restored after
            // recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio230344.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio230344.this.showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_TRACK_METADATA:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running task and removes the dialog so the
                // next showDialog creates it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio230344.this.pendingTask != null) {
                            Audio230344.this.pendingTask.cancel(true);
                            Audio230344.this.pendingTask = null;
                            Audio230344.this.pendingTrackItem = null;
                            Audio230344.this.removeDialog(DIALOG_TRACK_METADATA);
                        }
                    }
                });
                break;

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share;
        // Share stays in the toolbar only when enabled; otherwise the item is removed.
        if (shareMenuEnabled) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink and cancels any metadata task, then drops the service reference.
        blinkTimer.stop();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;

        boolean itemSelected;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                itemSelected = true;
                break;

            case R.id.refresh:
                // Saves the scroll position before a manual refresh so the rebuilt list returns to
                // it.
                this.savePlaylistPosition();
                this.expandPlaylist();
                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                itemSelected = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    itemSelected = true;
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    itemSelected = true;
                } else {
                    itemSelected = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    itemSelected = true;
                } else {
                    itemSelected = false;
                }
                break;

            // With a prepared service the share text is its now-playing title, unless that is the
            // no_track message, followed by the current item's URL; otherwise the playlist's
            // current item is used. With nothing found the app label is shared.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, colorTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(intent);
                itemSelected = true;
                break;

            // Both shuffle items leave itemSelected false, so the selection is also passed to
            // super.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemSelected = false;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemSelected = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                itemSelected = true;
                break;

            default:
                itemSelected = false;
        }

        if (itemSelected) {
            return true;
        } else {
            return super.onOptionsItemSelected(item) ? true : false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so the later refresh or restore scrolls back to
        // it.
        this.savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fills each section of the info dialog; a heading, its line and its text are all
            // hidden when the value is null or empty, and shown together otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View divider;
                // title
                TextView trackTitleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (trackTitleView != null) {
                    trackTitleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // artist
                TextView trackInfoTextView = null;
                divider = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
                trackInfoTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                divider = this.trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                divider = this.trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                divider = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                divider = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(this.trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, restoring the position
                        // saved in onSaveInstanceState.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio230344.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_METADATA) {
            // Starts one fetch by item kind: a live stream gets a StreamMetadataTask unless its
            // URI failed last time, in which case empty info is shown at once; an asset gets an
            // AssetInfoTask on its opened descriptor; anything else gets a FileInfoTask on its
            // URI.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            public void onTrackInfoError(final String html, final Exception e) {

                                // Remembering the failed URI makes hasNewHtml reject the same
                                // stream on the next request.
                                lastBadHtml = html;
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(final TrackInfo2 trackInfo) {
                            Audio230344.this.showTrackInfo(item, trackInfo);
                        }

                        public void onTrackInfoError(final String html, final Exception e) {

                            Audio230344.this.showTrackInfo(item, TrackInfo2.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.pendingTask = task;

                        try {
                            // Asset path is the playlist folder, a slash and the item URI when a
                            // folder is set. Example: folder "tones" and URI "a.mp3" open
                            // "tones/a.mp3".
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the request and shows empty
                            // info, posted so it runs after this preparation returns.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A restored spinner without a pending item has nothing to fetch, so its removal
                // is posted to run after this preparation returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_METADATA);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored shuffle and repeat modes; repeat modes
        // other than ONE_TRACK and ALL_TRACKS check the off entry.
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types set by startSetRingtoneWithPermission; a
        // grant sets the pending track's sound. Pending state is cleared afterwards in every case,
        // including a denial and codes passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only managed playlists refresh here: an EXPANDED status expands again, a SAVED status
        // loads with the 24-hour limit, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio230344_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(CACHE_24_HOURS);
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
        // Marks that the activity is being retained for a configuration change; onPause sets it
        // false again.
        retainingInstance = true;
        Object retainingInstance = super.onRetainCustomNonConfigurationInstance();
        return retainingInstance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // track info dialog or metadata request
        if (pendingTrackItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_ACTION_PROGRESS, startProgressWhenReady);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service
        // if needed, and the START action and player type are carried on the binding intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null and nulled again in onStop, so every
        // registration is balanced by one unregister.
        if (audioServiceReceiver == null) {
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
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230344.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet; onServiceConnected calls updateSeekBar again once
        // it is.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A managed playlist is saved on stop unless the manager is already saving or expanding,
        // which would write it anyway.
        if (this.playlistExpandable && !Audio230344_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToService();
        }

        // Cancelling the cache task stops its loop through the isCancelled checks.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {

            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // View references are dropped so they are looked up again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        // -1 means no swatch color: the controls keep their background, while titleColor still
        // goes to applyToolbarTheme, where -1 means a theme lookup.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as the activity layout, whose ids the lookups throughout this class
        // expect.
        setContentView(R.layout.audio_main);
    }
}
