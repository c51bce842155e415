/*
 * Drives a playlist screen: it lists audio tracks in a RecyclerView, sends play, pause, seek and
 * skip requests to a bound AudioService, and holds a background pass that brings per-track cache
 * status in line with a bound AudioCacheService. The playlist is either built directly from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio230343_PlaylistManager,
 * whose broadcasts replace the shared playlist field and hand it to the player. onStart binds both
 * services and registers three receivers, and onStop saves the list, unbinds and unregisters, so
 * service calls are guarded by null or binding checks. A row's context menu can fetch track
 * details into a dialog through background tasks, or pass a track to SetRingtoneService as
 * ringtone, notification or alarm sound after write-settings and storage permission checks.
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
 * Acts as click listener for the transport buttons and as PlaylistAdapter's row click and context
 * menu listener, so row taps arrive in onItemClick and row menus in onCreateContextMenu and
 * onContextItemSelected, all sharing the playlist, audioService and audioCacheService fields
 * below.
 */
public class Audio230343 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * A pass still running when the screen stops is cancelled with interruption and the field
     * cleared in onStop, so its result is not applied after the services are unbound.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Set true in cacheServiceConnection.onServiceConnected and reset in onStop after
     * unbindService; onStart only calls bindService for the cache while it is false.
     */
    private boolean cacheBound;

    // Brings the cache states of the playlist's tracks in line with the player
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground and onPostExecute dereference it without a
         * null check, and the worker thread reads the activity's playlist and service fields
         * through it.
         */
        Audio230343 owner;

        /**
         * Walks every playlist item once, writing flag and status changes into the cache service,
         * and returns a boxed Boolean that is true when at least one write happened, so
         * onPostExecute knows whether the rows need redrawing. Without both a playlist and a bound
         * cache service it writes nothing and returns false.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean needUpdate = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the player holds a different list, currentItem is the empty item, and
                    // the checks below also require activePlaylist, so no row of this list is then
                    // treated as the current track.
                    final boolean activePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    final AudioItem currentItem = activePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int numTracks = owner.playlist.size();
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // walk between items rather than after the whole list.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String fromUrl = item.uri;
                            final boolean isCurrent = item.matches(currentItem);
                            if (owner.audioCacheService.contains(fromUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(fromUrl);
                                // A flag survives only when caching is enabled and the cached file
                                // is on disk. For example, with caching enabled but the file
                                // deleted, cachedFileExists is false, the flag is cleared and
                                // needUpdate becomes true; with caching disabled the flag is
                                // cleared without looking at the disk.
                                if (cacheItem.flagged && !(cacheEnabled && owner.cachedFileExists(fromUrl))) {
                                    owner.audioCacheService.setFlag(fromUrl, false);
                                    needUpdate = true;
                                }
                                final CacheItem.CacheState cacheItemCacheState = cacheItem.state;
                                // With automatic download on, a QUEUED entry starts a download,
                                // but only for cacheable, non-live items. Otherwise an entry still
                                // marked PLAYING or STREAMING that is not the current track of the
                                // active list is reset to STOPPED, so a row does not keep showing
                                // playback after the player moved on.
                                if (autoDownload && cacheItemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        owner.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheItemCacheState == CacheItem.CacheState.PLAYING || cacheItemCacheState == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current track of the active list takes its status from the
                            // player: playing while streaming gives STREAMING, playing otherwise
                            // gives PLAYING, paused gives PAUSED, and any other player state skips
                            // the item. This write happens even when the cache service has no
                            // entry for the URI yet.
                            if (activePlaylist && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setStatus(fromUrl, cacheState);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // With no player bound only the flag check runs; PLAYING, STREAMING and QUEUED
                    // statuses are left as they are until a pass runs with the player bound.
                    final int numTracks = owner.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String fromUrl = item.uri;
                            if (owner.audioCacheService.contains(fromUrl) && owner.audioCacheService.getItem(fromUrl).flagged
                                    && !(cacheEnabled && owner.cachedFileExists(fromUrl))) {
                                owner.audioCacheService.setFlag(fromUrl, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService service = owner.audioCacheService;
            }
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object output) {
            // Runs on the main thread; the cast relies on doInBackground always returning a boxed
            // boolean. A cancelled task changes nothing here, and a full notifyDataSetChanged is
            // used because the pass does not record which rows changed.
            final boolean needUpdate = (Boolean) output;
            if (!isCancelled() && needUpdate && owner.recycler != null) {
                final RecyclerView.Adapter adapter = owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text put in the track title, kept even when the title view is absent so
     * onSaveInstanceState can store it and onCreate can show it again; the Stopped and now-playing
     * handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * Only replaced when onToolbarSwatchReady delivers a color other than -1, which is then
     * painted onto the music_controls bar.
     */
    private int toolbarColor;

    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. Binding is
     * asynchronous, so onCreate, onStart and early clicks can run while it is still null, which is
     * why callers check it first.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is registered in onStart only while its field is null and
     * unregistered and nulled in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Ringtone permissions info
    private int pendingRequestCode = -1;  // for delayed setTrackAsSound
    /**
     * pendingRequestCode holds the menu type (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex the row while a permission screen or dialog is open. -1 in either means
     * nothing is pending, and onActivityResult retries only when both are set.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and afterwards only given new text and shown again, so quick taps
     * on shuffle or repeat reuse the same toast object.
     */
    private Toast toast = null;

    /**
     * Both colors are recomputed by applyColors from the toolbar theme or the swatch; these
     * starting values only apply until then.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Binding and media players
    private boolean serviceBound = false;
    /**
     * serviceBinding is true from the bindService call until onStop unbinds, so a second onStart
     * in between does not bind again; serviceBound only becomes true once onServiceConnected has
     * run.
     */
    private boolean serviceBinding = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The player instance is taken from the ServiceBinder handed back by bindService;
            // everything below relies on the binder being that type.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The seek bar can only be set up once the player is known, so it is refreshed here,
            // and a player that is already paused restarts the blinking time display.
            refreshSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTimer != null) {
                    titleBlinkTimer.start();
                }
            }

            // If possible, synchronize app with service. Otherwise, tell the service
            // what to play.

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: a player with no list or an empty one gets this screen's list
                // without autoplay; a player holding a matching list keeps it, and this screen and
                // its adapter switch to the player's instance so both share one current index and
                // state; a player on an unrelated list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // initialPlay is true only after a fresh create, so track 0 may start once, when
                // the player is stopped or paused on a different playlist. It is cleared so later
                // reconnections don't restart playback. If the playlist is still loading here,
                // updateList makes the same check when it arrives.
                if (initialPlay) {
                    boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                        playTrack(0);
                    }
                    initialPlay = false;
                }
            }

            // Repaints the shuffle and repeat indicators from the stored modes once the player is
            // bound.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // Same ServiceBinder scheme as the player; requestSave passes the file name under
            // which the cache service is asked to save.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.requestSave("Audio230343_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            // loadTask is dropped when the cache service connection is lost.
            loadTask = null;
        }
    };

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Playlist
    private Playlist playlist;
    /**
     * Chooses the path for the list: when true it is loaded, expanded and saved through
     * Audio230343_PlaylistManager and the refresh menu item is shown; when false it is built once
     * from the resource arrays. Saved across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * True only when onCreate had no saved state; cleared by whichever of onServiceConnected and
     * updateList first sees both a playlist and a player, so at most one automatic start happens
     * per fresh create.
     */
    private boolean initialPlay;

    // Track Info
    AudioItem gettingTrackInfo;
    /**
     * The running details task; cancelled when dialog 3 is cancelled and in onDestroy, and cleared
     * by showTrackInfo and the error callbacks.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should show details; its OK button and cancel clear it, and
     * onPrepareDialog leaves dialog 2 untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * These strings are filled by setTrackInfo and saved in onSaveInstanceState, so dialog 2 can
     * be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical offset of the details scroll view: captured on save while dialog 2 is showing,
     * reapplied in onPrepareDialog, and reset to 0 whenever new details are shown.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); null until dialog 2 is first
     * created.
     */
    private View trackInfoView;
    /**
     * isNewSource compares a live item's URI with this value; when they are equal, onPrepareDialog
     * skips the stream metadata fetch and shows empty details. It is saved and restored under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * saveListIndex reads the first fully visible row from this manager and updateList scrolls
     * back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;

    // User interface
    private MenuItem refreshItem;
    /**
     * True when the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found, and stopRefreshAnimation
     * clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes the item while this is false.
     */
    private boolean needRefreshAction;

    // views
     private ImageButton playButton, pauseButton;
     private TextView timeCurrentView, timeTotalView, trackTitleView;
     private SeekBar seekBar;

    private LoadTask loadTask;

    /**
     * Yields "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Created with the activity on the main thread; dialog removal and display requested from task
     * callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Each BlinkTimer tick shows time_current when this is true and hides it otherwise, then flips
     * it, so the time alternates between visible and hidden while paused. The timer is stopped and
     * the view forced visible on Preparing, Playing and Stopped.
     */
    private boolean titleBlink = false;

    private final BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((titleBlink) ? View.VISIBLE : View.INVISIBLE);
                titleBlink = !titleBlink;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then re-posts itself one second later only while
     * the player is playing, so the chain ends by itself on pause or stop, or once onStop has
     * nulled seekBar. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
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
    };

    /**
     * -1 means unset; onCreate replaces it with the default from AppColors, and the share handlers
     * look up the label for it in the fallback share text.
     */
    int accentColor = -1;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * These flags decide which entries onCreateContextMenu adds, and onContextItemSelected checks
     * the same flag again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = false;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareIcon = false;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230343_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 is the one requestWriteSettings passes to the system write-settings
        // screen. If the permission is now granted and a request is pending, setTrackAsSound
        // resumes with the stored type and row, which may still ask for storage permission;
        // otherwise the pending request is dropped. Only the current permission is consulted, not
        // the result code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this list to the player and starts the service with its play action, the
            // list's current index (0 when there is no list) and player type 0; the service, not
            // this screen, starts playback.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent serviceIntent;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, Audio230343.this, audioService.getClass());
                    serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the player holds this list, previous and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, so the highlighted
                // track changes without anything playing.
                if (isPlaylistActive()) {
                    final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio230343.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio230343.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode rather than the
                // playlist field, and shows the new state as a toast.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
                } else {
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap, with a
                // toast for each new mode.
                switch (repeatMode) {
                    case OFF:
                        String text = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                        return;
                    case ONE_TRACK:
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                        return;
                    case ALL_TRACKS:
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, text);
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative positions, such as an adapter position of -1, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int trackIndex) {
        // Each entry stores its action in the group id and the row in the item id, which
        // onContextItemSelected reads back. The info entry is only added for a non-null item, and
        // the ringtone entry only on devices hasTelephony accepts.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row index; -1 means no row, and such items get the default
        // handling.
        final int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Group 6 remembers the item and shows progress dialog 3; the fetch itself starts in
            // onPrepareDialog(3).
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound. Without
            // the write-settings permission the request is parked in the pending fields and
            // resumed from onActivityResult after the system screen returns.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, itemIndex);
                    } else {
                        requestWriteSettings(1, itemIndex);
                    }
                }
                return true;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, itemIndex);
                    } else {
                        requestWriteSettings(2, itemIndex);
                    }
                }
                return true;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, itemIndex);
                    } else {
                        requestWriteSettings(3, itemIndex);
                    }
                }
                return true;
            // Share sends the item's text from getNowPlayingText as plain text in an ACTION_SEND
            // intent; with no list or no item only a toast appears and nothing is sent.
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio230343.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio230343.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Groups 11 and 12 queue a download of a cacheable, non-live item; 11 asks for
            // automatic playback afterwards and 12 does not. With the cache service unbound the
            // request goes out as a DOWNLOAD intent carrying the same URI and autoplay choice.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                return true;
            // Cancelling only happens while the cache service is bound; there is no intent path
            // for it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the row, then break to the common return after the switch.
            case 14:
            case 15:
                playTrack(itemIndex);
                break;
            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            case 16:
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // list the player holds; otherwise the selection is consumed without effect.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // Group 18 restarts the track: for the current track of the player's list it seeks
                // to 0 and, when the cache service is bound, resets the item's version to 0; for
                // any other row only the version is reset, which needs the cache service. Rows are
                // redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean doUpdate = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemVersion(playlist.getUri(itemIndex), 0);
                        }
                        doUpdate = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemVersion(playlist.getUri(itemIndex), 0);
                            doUpdate = true;
                        }
                    }
                    if (doUpdate) {
                        final RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from group 11 after a download request and from groups 14 and 15; every
        // other group returns inside the switch.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Controls are inflated and wired first, then the list view; saved state is restored
        // before the playlist source is chosen, because the restored flags decide how the list is
        // requested.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230343_activity_title);

        // The stub is filled with music_controls; if inflation returns nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from the music_controls layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons absent from the layout are skipped; the play and pause fields are reused by
        // updatePlayButtons.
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Passing true tells the RecyclerView that adapter content changes do not alter its own
        // size.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getDefaultColor(this);
        }

        boolean wasShowingTrackInfo = false;
        // Restores the details and title state; wasShowingTrackInfo is true only when a details
        // fetch was pending at save time.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        initialPlay = (savedInstanceState == null);

        // When the manager is idle, an expandable list is requested from it with an age limit of
        // 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when the details dialog was showing or
        // being fetched; a non-expandable list is built right here from four resource arrays and
        // shown. When the manager is already busy its broadcast delivers the list later, and a
        // running expansion gets the refresh animation.
        if (!(Audio230343_PlaylistManager.isLoadingOrExpanding(this))) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio230343_track_types, R.array.Audio230343_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The id, source and mode settings match the ones used in expandPlaylist.
                playlistExpander.id = "Audio230343/playlist_712534_617121_230343";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio230343_track_files,
                        R.array.Audio230343_track_titles,
                        R.array.Audio230343_track_descriptions,
                        R.array.Audio230343_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                updateList();
            }
        } else {
            // On a fresh create the expandable flag is computed here as well; after recreation the
            // restored value is kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio230343_track_types, R.array.Audio230343_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio230343_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme's text color; onToolbarSwatchReady repaints with the swatch
        // color later.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the details view with an OK button, and both OK and cancel clear
        // showingTrackInfo so the dialog is not reopened after recreation. Dialog 3 is an
        // indeterminate progress dialog; cancelling it stops a running task and removes the
        // dialog, so the next showDialog(3) builds a new one and onPrepareDialog starts a new
        // fetch.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }

                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is either pinned with its icon or removed from the menu.
        if (showShareIcon) {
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
        // The refresh item is kept only while needRefreshAction is set; an animation requested
        // before the menu existed starts now that the item can be found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer, cancels a running details fetch and drops the player reference;
        // unbinding itself happens in onStop.
        titleBlinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items handled here return true. The repeat items return true only when a playlist
        // exists, and the shuffle items leave returnValue false, so those cases are also passed to
        // super after the mode has changed.
        boolean returnValue = false;
        final Intent intent;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    returnValue = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    returnValue = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                returnValue = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio230343.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                returnValue = true;
                break;
            // Saves the scroll position before the list is rebuilt, then asks the manager to
            // expand the list again.
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                returnValue = true;
                break;
            // Builds the share text from the player's now-playing text plus the current item's URI
            // when the player is prepared, otherwise from the local current item through
            // getNowPlayingText, and falls back to the labelled listening_to text when the result
            // is still empty.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            String link = audioItem.uri;
                            nowPlayingText += link;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                returnValue = true;
                break;
        }
        if (!returnValue) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Composes the title with its details as title (artist, album, year), leaving out empty parts,
     * and appends the URI when the item has one; without a title the URI alone is used. For
     * example title "Song", artist "A" and album "B" give "Song (A, B)", while a bare title "Song"
     * stays "Song". The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlayingText = title + " (";
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (audioItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String link = audioItem.uri;
                if (link != null && link.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position, playback state and current track each time the screen
        // pauses; updateList later restores the scroll position.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills five sections from the stored details, each
     * with a heading, line and text that are hidden together when the value is null or empty; an
     * empty title shows the track_has_no_title string instead.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleTextView;
        View heading;
        View horizontalLine;
        switch (id) {
            case 2:
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                horizontalLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                horizontalLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                horizontalLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description text has been
                            // laid out; scrolling before layout could not reach the stored offset.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (horizontalLine != null) {
                        horizontalLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Dialog 3 starts the fetch for gettingTrackInfo. Live items use StreamMetadataTask
            // unless isNewSource rejects the URI, in which case empty details are shown at once;
            // asset items run AssetInfoTask on the opened asset; other items run FileInfoTask on
            // the URI. Success goes to showTrackInfo; with no item the dialog is removed.
            case 3:
                if (gettingTrackInfo != null) {
                    final AudioItem trackItem = gettingTrackInfo;
                    if (trackItem.type.isLive()) {
                        if (isNewSource(trackItem.uri)) {
                            gettingTrackInfo = trackItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                                @Override
                                public final void onTrackInfo(final TrackInfo2 trackInfo) {
                                    showTrackInfo(trackItem, trackInfo);
                                }

                                @Override
                                public final void onTrackInfoError(final String item, final Exception e) {
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfo = trackItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo(final TrackInfo2 trackInfo2) {
                                showTrackInfo(trackItem, trackInfo2);
                            }

                            @Override
                            public final void onTrackInfoError(final String item, final Exception e) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                // The dialog is removed through the handler, so the removal runs
                                // on the main thread after this callback returns.
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fromUrl = trackItem.uri;
                                String defaultFolder = playlist != null ? playlist.folder : null;
                                String filename;
                                // Assets are opened relative to the playlist folder: folder
                                // "tones" and URI "a.mp3" open "tones/a.mp3", while a null or
                                // empty folder opens the URI as given.
                                if (defaultFolder != null && !"".equals(defaultFolder)) {
                                    filename = defaultFolder + "/" + fromUrl;
                                } else {
                                    filename = fromUrl;
                                }
                                // openFd throws IOException when the asset cannot be opened, and
                                // that path clears the fetch state and removes the progress
                                // dialog.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes; an unrecognized
        // repeat mode checks the off entry.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeMenuItem = null;
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    modeMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeMenuItem;
                Playlist.RepeatMode repeatMode;
                repeatMode = loadRepeatMode();
                int repeatResId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatResId = R.id.repeat_mode_off;
                }
                modeMenuItem = subMenu.findItem(repeatResId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 come from setTrackAsSound and map to sound types 1, 2 and 4 as
        // there. A grant resumes setTrack with the stored row; a denial does nothing, and the
        // pending request is cleared in every case, including codes passed on to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrack(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrack(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrack(pendingTrackIndex, 4);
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
        // Only expandable lists are refreshed on restart: a list the manager reports as EXPANDED
        // is expanded again and a SAVED one is loaded with the one-day age limit, while other
        // states are left alone.
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus readPlaylistStatus = Audio230343_PlaylistManager.readStatus(this);
            if (readPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offset is only read while dialog 2 is showing; otherwise no offset is written
        // and onCreate restores 0.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the player with a START intent and player type 0, and the cache service with a
        // plain intent; BIND_AUTO_CREATE creates either service if it is not running. Both
        // connections report back asynchronously.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startService = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
                startService.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                bindService(startService, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered only while the field is null, so repeated onStart calls do not register the
        // same receiver twice; onStop unregisters and nulls it.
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
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When the player is not known yet this only disables the seek bar; onServiceConnected
        // refreshes it again.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save state if needed

        if (playlistIsExpandable) {
            if (!Audio230343_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind, stop receiving broadcasts, and stop refresh animation

        if (serviceBound) {
            // Unbinding also resets serviceBinding, so the next onStart binds afresh.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Clean up references

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor) {
        // -1 means the swatch has no color; the controls keep their background and only the text
        // color is applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps sound types 1, 2 and 4 to display names; any other value throws
     * IllegalArgumentException, so callers must pass one of these three, as the callers of
     * setTrack here do.
     */
    private String getTypeName(final int typeCode) {
        int resId;
        switch (typeCode) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeCode);
        }
        return getString(resId);
    }

    /**
     * True when the device reports any phone type, and also when no TelephonyManager is available;
     * false only for PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand the list instead; maxAge is in milliseconds.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.action.LOAD", null, this, Audio230343_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230343_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * True when the player is bound and holds this screen's playlist, compared by matches rather
     * than identity.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * True only for a non-null value different from lastBadHtml; null gives false, so a live item
     * without a URI never starts a stream fetch.
     */
    private boolean isNewSource(final String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False without a bound cache service or for a null or empty URL; otherwise checks whether the
     * path the cache service gives for the URL exists.
     */
    private boolean cachedFileExists(final String fromUrl) {
        return audioCacheService != null && fromUrl != null && fromUrl.length() > 0
                && new File(audioCacheService.getFilePath(fromUrl)).exists();
    }

    /**
     * The list travels to the manager through setCurrentPlaylist, not through the intent, and is
     * set before the service is started; the intent only names the JSON file.
     */
    private void savePlaylistState() {
        final Intent playlistIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.action.SAVE", null, this, Audio230343_PlaylistManager.class);
        playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230343_playlist.json");
        Audio230343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Carries the player's position and playback state into a freshly loaded list and then hands
     * that list to the player. When the player's list neither equals the current list nor matches
     * the loaded one, the method returns without touching the player. With the player holding no
     * list, the loaded list is simply installed.
     */
    private void synchronizeLoadedPlaylist(final Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Index matching is needed only when isEqualTo reports false. The player's
                    // own index is trusted only while it still points at the item being played.
                    // Otherwise the item is looked up in the loaded list, first as an item and
                    // then by URI. -1 means not found, and an invalid index leaves the loaded
                    // list's index untouched.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // For example, if the player's item sits at index 5 of the loaded
                            // list, indexOf returns 5 and the loaded list's current index becomes
                            // 5; an equal item not found that way can still be found by its URI
                            // through indexOfUri.
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the player's state, which saveListIndex later stores by name.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The local index is set before the adapter lookup, so it changes even when no item is found
     * there, for example before the adapter exists. Only with a known player is the list installed
     * and a play intent carrying the index sent; while serviceBound is false, the same intent is
     * used to bind again.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio230343.this, audioService.getClass());
            serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Dropping the title view makes the next refreshSeekBar read the now-playing text from
            // the player again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Looks the seek bar up on each call because onStop drops it. It is enabled only while the
     * player holds this list; once prepared, the maximum is the player's duration, the elapsed and
     * total times are shown ("0:00" for -1), and the one-second updater is posted if playing.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            int position;
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh; a user drag seeks only while the
                // player holds this list, but the elapsed time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise remembers the request
     * so onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean needWorkaround = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needWorkaround = false;
        }
        startProgressWhenReady = needWorkaround;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Picks activeColor from the given text color or, for -1, from the toolbar theme, and derives
     * inactiveColor from it through the theme. The transport buttons, title and times get the
     * active color, while shuffle and repeat start with the inactive one until their update
     * methods repaint them.
     */
    private void applyColors(final int textColor) {

        // Set button color

        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = textColor;
        }
        // When the theme attribute does not resolve, inactiveColor stays equal to activeColor.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        // Apply button color to onscreen buttons

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView rewindIcon = (ImageView) findViewById(R.id.prev);
        if (rewindIcon != null) {
            rewindIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardIcon = (ImageView) findViewById(R.id.next);
        if (forwardIcon != null) {
            forwardIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * The pause button shows only when playing is true and the player holds this list; in every
     * other case the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayButtons(final boolean playing) {
        boolean playlistIsActive = (playing && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((playlistIsActive ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playlistIsActive ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (for example an empty list),
     * together with the list's playback state name and current index; commit writes synchronously.
     */
    private void saveListIndex() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    preferencesEditor.putString("playerState", playlist.playbackState.name());
                    preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its list afterwards, then scrolls to
     * the stored row. The initialPlay check repeats the one in onServiceConnected, so whichever of
     * the list and the player arrives last decides the automatic start.
     */
    private void updateList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(Audio230343.this, this, this, playlist, R.layout.audio_list_row_audio230343));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (initialPlay && playlist != null && audioService != null) {
            boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
            // Track 0 starts when the player is stopped, or paused on a different list; a player
            // paused on this same list stays paused.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                playTrack(0);
            }
            initialPlay = false;
        }
    }

    /**
     * Requires mounted external storage, rejects live streams, and rejects ringtones on devices
     * without telephony; otherwise SetRingtoneService receives the item, the list folder and the
     * type, and reports back through broadcasts to SetRingtoneReceiver.
     */
    private void setTrack(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(Audio230343.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(Audio230343.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio230343.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio230343.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio230343.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned; from
     * API 23 on Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending request, then checks the storage permission. When it is not granted,
     * either a rationale dialog asks first and its OK requests the permission with the pending
     * code, or the permission is requested at once with the type; onRequestPermissionsResult
     * finishes either way. When it is granted, the track is set now and the pending fields are
     * cleared.
     */
    private void setTrackAsSound(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Audio230343.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio230343.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio230343.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio230343.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm types 1, 2 and 4
            switch (type) {
                case 1:
                    setTrack(trackIndex, 1);
                    break;
                case 2:
                    setTrack(trackIndex, 2);
                    break;
                case 3:
                    setTrack(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes from the pending fields; any other button or a cancel drops them.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons, so it tells them apart by the which value.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio230343.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio230343.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Reads the repeat mode by name, defaulting to OFF. The stored name must be a RepeatMode
     * constant, since valueOf throws IllegalArgumentException for anything else; the fallbacks
     * below apply only when the preferences object is absent.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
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
     * Same scheme as loadRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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

    /**
     * Shuffle and repeat modes live in this named preferences file, while saveListIndex and
     * updateList use the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on the local list and, for SHUFFLE, reshuffles it. The player's list gets the
     * same mode, but is shuffled itself only when there is no local list or hasSameOrder returns
     * false against it. The mode is then shown and stored, and a toast appears only when text is
     * given, which the options menu path does not do.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Updates the player, the local list, the icon and the stored mode in that order; either of
     * the first two may be absent.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        final SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * With real details the title gets the song title below it after a blank line: item "Radio"
     * and song "Hit" give "Radio", an empty line, then "Hit". The stream section lists online
     * status (non-zero status), current and unique listeners, peak, maximum and bitrate on
     * separate lines. Without details only the item title remains and the stream section is empty.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, stores
     * the details, resets the scroll offset and opens dialog 2, which onPrepareDialog fills from
     * the stored fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE paints the icon with the active color and keeps its drawable; SEQUENTIAL sets the
     * shuffle drawable with the inactive color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int res;
            switch (mode) {
                case SHUFFLE:
                    res = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    res = inactiveColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(res, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active color with the repeat or repeat-one drawable, OFF
     * the repeat drawable with the inactive color. The setColorFilter after the switch replaces
     * any filter set inside a case.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int res;
            switch (mode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio230343.this, R.attr.colorPrimary));
                    res = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    res = activeColor;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    res = inactiveColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(res, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Gives the manager a fresh list with this screen's id and current modes, plus the resource
     * ids of the four arrays and the file name, and asks it to save after expanding. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent playlistIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio230343_PlaylistManager.class);
        final Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio230343/playlist_712534_617121_230343";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = loadShuffleMode();
        pe.repeatMode = loadRepeatMode();
        pe.className = getClass().getName();
        Audio230343_PlaylistManager.setCurrentPlaylist(pe.build());
        playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230343_track_files);
        playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230343_track_titles);
        playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230343_track_descriptions);
        playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230343_track_types);
        playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230343_playlist.json");
        playlistIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * statusText is updated even when the title view is absent, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(final String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the shown one, gets the
     * stored modes, is synchronized with the player and shown; a list that cannot be loaded is
     * expanded from resources instead; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it tells whether the player had no list
                // or the one shown so far; only then is the new list handed to the player.
                boolean matchesService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio230343_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    synchronizeLoadedPlaylist(playlist);
                    updateList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded list is saved again through the manager; the expanded branch skips
                    // this because its request already carried SAVE_AFTER_EXPANDING.
                    savePlaylistState();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // A player paused on this list restarts the blinking time display.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinkTimer != null) {
                                titleBlinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesService = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode loadedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio230343_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    synchronizeLoadedPlaylist(playlist);
                    updateList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230343.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status name must be a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the player holds this list, so updates about
            // another list never touch this screen.
            if (isPlaylistActive()) {
                if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                    intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    // Maps the player's state to the controls: Preparing shows the pause button
                    // and resets the time; Paused shows play and blinks the time; Stopped resets
                    // the time and clears a real title; Playing refreshes the seek bar, which
                    // posts the one-second updater. The state name must be a PlaybackState
                    // constant, or valueOf throws.
                    AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateName);
                    switch (status) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (titleBlinkTimer != null && timeCurrentView != null) {
                                titleBlinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayButtons(false);
                            if (titleBlinkTimer != null) {
                                titleBlinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayButtons(false);
                            if (titleBlinkTimer != null && timeCurrentView != null) {
                                titleBlinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshSeekBar();
                            updatePlayButtons(true);
                            if (titleBlinkTimer != null && timeCurrentView != null) {
                                titleBlinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so their playback indicators
                    // follow the player.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the player is stopped and a real title is
                    // shown, new text clears the title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                    // A player error replaces the title with its message; without a message the
                    // title stays as it is.
                    final String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
