/*
 * Drives a playlist screen for audio tracks. It builds or requests the track list, shows it in a
 * RecyclerView, and controls playback through a bound AudioService while a bound AudioCacheService
 * keeps records of cached files. A static list is built from resource arrays here; an expandable
 * one comes from Audio230333_PlaylistManager, which loads, expands and saves it and reports back
 * through PlaylistManagerReceiver broadcasts, with Playlist objects passed both ways through the
 * manager's static setLoadedPlaylist and getLoadedPlaylist. Playback commands go out as service
 * intents, and AudioServiceReceiver brings back state, position and now-playing text for the seek
 * bar, buttons and title. Services are bound and receivers registered in onStart, and all are
 * released in onStop.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for its own transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so row taps and long-presses arrive in onItemClick and
 * onCreateContextMenu here.
 */
public class Audio230333
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog. DIALOG_GETTING_TRACK_INFO shows a spinner while a metadata
     * task runs; when the task reports, showTrackInfo removes it and opens DIALOG_SHOW_TRACK_INFO.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int SETTINGS_CODE = 50;

    /**
     * Context-menu group ids. Every menu item added in this class uses the row position as its
     * item id, so onContextItemSelected reads the row from getItemId and the action from
     * getGroupId.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_INFO = 6;
    private static final int CONTEXT_GROUP_CACHE = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_ITEM = 15;
    private static final int CONTEXT_GROUP_PAUSE_AFTER = 16;
    private static final int CONTEXT_GROUP_STOP_AFTER = 17;
    private static final int CONTEXT_GROUP_START_OVER = 18;
    private static final int CONTEXT_GROUP_DELETE = 19;

    // --- group inner class references
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef leads to the cache service; any
            // other binder fails the cast.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // As soon as the link exists, the cache service is asked to save into this screen's
            // own data file name.
            cacheService.requestSave("Audio230333_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With cacheBound false, the next onStart binds the cache service again.
            cacheBound = false;
            loadTask = null;
        }
    };
    /**
     * Runs on each blink-timer tick. The timer is started when playback pauses and stopped on
     * Playing, Stopped or Preparing, so the elapsed-time text flashes only while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Toggle the current time between visible and invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each write makes ticks alternate; the first tick hides the text
                // because the flag starts false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starting tint for active controls. applyThemeColors replaces it with a swatch color or the
     * toolbar theme's text color, and this value stays only when neither is available.
     */
    private int activeColor = -536870913;
    private final Handler handler = new Handler();
    /**
     * Tint for shuffle and repeat while off; applyThemeColors sets it to activeColor and then to a
     * derived inactive color when a toolbar theme resolves.
     */
    private int inactiveColor = -536870913;
    private int lastRotation = -1;
    /**
     * Ringtone request carried across the permission dialogs and the settings screen; -1 in either
     * field means nothing is pending.
     */
    private int pendingPosition = -1;
    private int pendingRequestType = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 until onCreate fills it from AppColors.getDefaultColor; it names the source in fallback
     * share text.
     */
    int sourceId = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService cacheService;
    /**
     * Replaced in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * The list this screen shows. onCreate builds it for static lists and PlaylistManagerReceiver
     * replaces it for loaded ones; on connect it can be replaced by the service's own list object
     * when the two match, so both then refer to the same object.
     */
    private Playlist playlist;
    /**
     * Connection to AudioService. On connect it redraws the seek bar, resumes blinking if paused,
     * reconciles the two playlists, runs any pending auto-play and sets the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // A non-empty service list that matches ours replaces ours, so both share one current
            // index and state. A non-empty list that does not match is left alone, so playback of
            // another list continues.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service had no list or an empty one, so ours becomes its list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayPending is true only on a fresh create. It is cleared after the first
                // check, so a rebind or rotation does not restart the track. refreshPlaylistView
                // may consume it first.
                if (autoPlayPending) {
                    // Auto-play starts track 0 when the service is stopped, or when it is paused
                    // on a different list; a paused session on this list is left to resume.
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            ! playlist.matches(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The icons follow the stored modes, since getShuffleMode and getRepeatMode read
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private LoadTask loadTask;
    /**
     * Background cache reconciliation task; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean cacheBound;
    private TextView trackTitleView;

    private AudioService audioService;
    /**
     * Set only while the refresh action is in the options menu; null makes startRefreshAnimation
     * defer through refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * Pending request to show the refresh spinner once the menu item exists; saved in instance
     * state so a recreated menu can start it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh action; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state; consumed once by the player connection
     * callback or by refreshPlaylistView, whichever runs first with both list and service present.
     */
    private boolean autoPlayPending;
    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    private boolean serviceBound = false;
    /**
     * Gates for the context-menu sound entries; each is checked when the menu is built and again
     * when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * When true the share item is shown as a toolbar icon; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareIcon = false;
    private boolean blinkVisible = false;
    /**
     * Keeps onStart from binding again while a bind is in flight; onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the info dialog should show content; saved and restored, read by onPrepareDialog,
     * and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Polls the service position once per second. Each run reposts itself only while the service
     * plays, so a pause or stop ends the loop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is treated as no position, and the time text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio230333.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Item whose info is being fetched. It is saved in instance state, and a restored value makes
     * onCreate request the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata task, kept so the spinner's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A URI for which live metadata is not fetched: a live item whose URI equals it gets empty
     * info at once. Declared volatile, so a write on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Strings shown in the info dialog; a null or empty value hides that field's heading, divider
     * and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated info layout, created in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Last text written to the title; saved for restoring in onCreate and compared against the
     * no-track string by the receiver.
     */
    private String statusText;
    private static boolean enabledFlag = true;

    /**
     * Shared checker used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    // ======================[ activity event overrides ]============================================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230333_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if access is now granted the stored request
        // moves on to the storage check, otherwise it is dropped.
        if (requestCode == SETTINGS_CODE) {
            if (canWriteSettings()) {
                // Both values must still be set; they are not saved in instance state, so they
                // read -1 if the activity was recreated while settings were open.
                if (pendingRequestType != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestType, pendingPosition);
                }
            }
            else {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService == null) return;
            // The service gets this screen's list before the play intent, so the intent's index
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            // Plays from the list's current index, or 0 when there is no list; a list whose
            // current index is 2 sends TRACK_INDEX 2.
            int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            startService(intent);

            // Analytics.
            getEventName();
            getActivityTitleForAnalytics();

            return;
        }
        else if (id == R.id.pause) {
            if (audioService == null) return;
            startService(new Intent(
                    audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
        }
        else if (id == R.id.stop) {
            if (audioService == null) return;
            startService(new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass()));
            return;
        }
        else if (id == R.id.prev) {
            // When the service plays this list, the service moves tracks; otherwise only the local
            // current index moves and the rows are redrawn to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new state.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrackAt(position);

        // Analytics.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Nothing is shown for a missing list or an index outside it. Every entry carries the row
        // position as its item id; the info entry appears only when the row has an item.
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, the same condition startSetRingtone checks for
        // type 1.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_GROUP_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the item id; -1 means the item did not come from this menu,
        // so the superclass handles it.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_GROUP_INFO: {
                if (playlist == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    return true;
                }
                audioItem.type.isLive();
                // Remembering the item lets onPrepareDialog start the right fetch when the spinner
                // dialog appears.
                gettingTrackInfoItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                return true;
            }
            case CONTEXT_GROUP_RINGTONE:
                if (!ringtoneEnabled)
                    break;

                // Request codes 1, 2 and 3 stand for ringtone, notification and alarm; they are
                // kept through both permission steps and become ringtone types 1, 2 and 4 when
                // SetRingtoneService is started.
                int requestCode = 1;
                // Without write-settings access the settings screen comes first, and
                // onActivityResult continues to the storage permission afterwards.
                if (canWriteSettings()) {
                    requestStoragePermission(requestCode, position);
                }
                else
                    requestWriteSettingsPermission(requestCode, position);

                return true;

            case CONTEXT_GROUP_NOTIFICATION:
                if (!notificationEnabled)
                    break;

                requestCode = 2;
                if (canWriteSettings()) {
                    requestStoragePermission(requestCode, position);
                }
                else
                    requestWriteSettingsPermission(requestCode, position);

                return true;

            case CONTEXT_GROUP_ALARM:
                if (!alarmEnabled)
                    break;

                requestCode = 3;
                if (canWriteSettings()) {
                    requestStoragePermission(requestCode, position);
                }
                else
                    requestWriteSettingsPermission(requestCode, position);

                return true;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY_ITEM:
                // Both play groups start the chosen row through playTrackAt, which also updates
                // the list's current index.
                playTrackAt(position);

                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();

                return true;

            case CONTEXT_GROUP_PAUSE_AFTER:
                if (audioService == null || playlist == null) {
                    return true;
                }
                // Acts only when the service plays this playlist and the chosen row holds a
                // playable track.
                boolean startsAfterCurrent =
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(position);
                if (!startsAfterCurrent) {
                    return true;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass()));
                return true;

            // Same guard as the pause-after group, but the stop action is sent.
            case CONTEXT_GROUP_STOP_AFTER:
                if (audioService == null || playlist == null) {
                    return true;
                }
                startsAfterCurrent =
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(position);
                if (!startsAfterCurrent) {
                    return true;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                return true;

            // Resets the row's cache version to 0. When the row holds a playable track of the
            // playing list, the service also seeks to 0. The list is redrawn only when
            // something changed.
            case CONTEXT_GROUP_START_OVER: {
                if (audioService == null || playlist == null) {
                    return true;
                }
                boolean changed = false;
                boolean startsAfterItem =
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(position);
                if (startsAfterItem) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemVersion(playlist.getUri(position), 0);
                    }
                    changed = true;
                }
                else if (cacheService != null) {
                    cacheService.setItemVersion(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case CONTEXT_GROUP_SHARE:
                if (!shareEnabled)
                    break;

                // Shares a label built by buildTrackLabel from the row's title, album, artist,
                // year and URI to any app that accepts plain text.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String itemTitle = buildTrackLabel(audioItem);
                        if (itemTitle.length() == 0) {
                            itemTitle = getString(R.string.listening_to, AppColors.getLabel(this, sourceId));
                        }

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, itemTitle);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Removes the row's cached file. With the cache service bound the call is direct;
            // otherwise an explicit DELETE intent starts the service with the URI.
            case CONTEXT_GROUP_DELETE: {
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) return true;
                if (cacheService != null) {
                    cacheService.deleteCachedFile(audioItem.uri);
                }
                else {
                    Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                return true;
            }
            case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist == null || cacheService == null) return true;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) return true;
                cacheService.cancelDownload(audioItem.uri);
                return true;
            }
            // Live and non-cacheable items are skipped. The third download argument is false here
            // and true in the cache group, matching the AUTOPLAY extra each intent fallback sends.
            case CONTEXT_GROUP_DOWNLOAD: {
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) return true;
                if (!audioItem.isCacheable()) return true;
                if (audioItem.type.isLive()) return true;
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, false);
                }
                else {
                    Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Same as the download group but with AUTOPLAY true, by direct call or by intent.
            case CONTEXT_GROUP_CACHE: {
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) return true;
                if (!audioItem.isCacheable()) return true;
                if (audioItem.type.isLive()) return true;
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true);
                }
                else {
                    Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                    startService(intent);
                }

                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached when a disabled group breaks out of the switch; the selection is still reported
        // as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230333_activity_title);

        // Swaps the stub for the controls layout; NO_ID keeps the inflated root's own id instead
        // of assigning a new one. The stub is hidden when inflation yields no view.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not already cached, and all share this activity as click
        // listener; onClick tells them apart by id.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Improve performance in case content can't change the layout size of the RecyclerView.
        playlistView.setHasFixedSize(true);
        // Use a LinearLayoutManager with default vertical orientation.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks sourceId as unset. It feeds AppColors.getLabel in the fallback share text.
        if (sourceId == -1)
            sourceId = AppColors.getDefaultColor(this);
        // Auto-play is armed only on a fresh start, not after recreation from saved state.
        autoPlayPending = (savedInstanceState == null);

        // Restores what onSaveInstanceState wrote; every key must match the one written there,
        // including LastBad7Html.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was in progress; below it forces the playlist's maximum
            // age to 0.
            gettingTrackInfo = (gettingTrackInfoItem != null) ? true : false;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once and stays until the service reports its own text.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only when the list was built here, which is the only path that draws it during
        // onCreate.
        boolean playlistOK = false;
        // Three start paths. With the manager idle and an expandable playlist, the manager loads it.
        // With the manager idle and a static playlist, it is built here from resource arrays. While
        // the manager loads or expands, nothing is built here and PlaylistManagerReceiver supplies
        // the list by broadcast.
        if (! Audio230333_PlaylistManager.isLoadingOrExpanding(this)) {
            // No saved playlist.
            // Check if it's expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230333_track_types, R.array.Audio230333_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; while track info is shown or
                // being fetched the age sent is 0 instead.
                long maxAgeMs = ! showingTrackInfo && ! gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAgeMs);
            }
            else {
                // Playlist is static, so build it from project resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id and settings set here match those in expandPlaylist, which builds the
                // same kind of template for the manager.
                expander.id = "Audio230333/playlist_712534_617121_230333";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                R.array.Audio230333_track_files,
                                R.array.Audio230333_track_titles,
                                R.array.Audio230333_track_descriptions,
                                R.array.Audio230333_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The built list takes the stored shuffle and repeat modes from preferences.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                playlistOK = true;
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the saved flags are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio230333_track_types, R.array.Audio230333_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh spinner is shown; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING broadcast stops it.
            if (Audio230333_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // A list from the manager is drawn later, when PlaylistManagerReceiver calls
        // refreshPlaylistView.
        if (playlistOK) {
            refreshPlaylistView();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 means no swatch yet, so the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareIcon the share item is forced into the toolbar with its icon; without it
        // the item is removed.
        if (showShareIcon) {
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
        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Track info dialog; OK and cancel both clear showingTrackInfo so onPrepareDialog and
            // onSaveInstanceState treat it as closed.
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner shown while a metadata task runs. Cancelling it cancels
                // the task and forgets the item.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface pd) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            // removeDialog discards the managed dialog instead of keeping it, so
                            // it is not brought back when the activity is recreated.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content banner again when the superclass reports its delayed ad load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer and cancels any metadata task, with interruption allowed, as the
        // activity goes away.
        blinkTimer.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the switch does not mark handled, including the shuffle items, go on to the
        // superclass.
        boolean itemHandled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Expand the playlist.
                savePlaybackState();
                expandPlaylist();
                // Analytics.
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share text comes first from the service's now-playing text plus the current
                // item's URI while the service is prepared, then from this list's current item,
                // and finally from a generic message naming sourceId's label.
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no-track string is not used as a title.
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        // A space separates title and URI; with now-playing text "Song" and URI
                        // "u" the message is the listening_to text for "Song" followed by " u".
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        msg = buildTrackLabel(playlist.getCurrentItem());
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppColors.getLabel(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;

            // Returning false lets the superclass also process the shuffle items.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat items count as handled only when a list exists; otherwise the
                // superclass gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    itemHandled = false;
                }
                break;

            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            default:
                itemHandled = false;
                break;
        }

        if (! itemHandled) {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and current track whenever the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Nothing is filled unless the dialog should show content and its view exists.
            if (! showingTrackInfo || trackInfoView == null) return;
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // A missing title falls back to a placeholder; each field below is shown with its
                // heading and divider only when non-empty, and hidden entirely otherwise.
                String r = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                titleTextView.setText(r);
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.GONE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }
            else {
                String r = trackInfoArtist;
                if (artistHeadingView != null)
                    artistHeadingView.setVisibility(View.VISIBLE);
                if (artistLineView != null)
                    artistLineView.setVisibility(View.VISIBLE);
                if (artistTextView != null) {
                    artistTextView.setText(r);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.GONE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }
            else {
                String r = trackInfoAlbum;
                if (albumHeadingView != null)
                    albumHeadingView.setVisibility(View.VISIBLE);
                if (albumLineView != null)
                    albumLineView.setVisibility(View.VISIBLE);
                if (albumTextView != null) {
                    albumTextView.setText(r);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.GONE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }
            else {
                String r = trackInfoYear;
                if (yearHeadingView != null)
                    yearHeadingView.setVisibility(View.VISIBLE);
                if (yearLineView != null)
                    yearLineView.setVisibility(View.VISIBLE);
                if (yearTextView != null) {
                    yearTextView.setText(r);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.GONE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.GONE);
                if (shoutcastTextView != null)
                    shoutcastTextView.setVisibility(View.GONE);
            }
            else {
                String r = trackInfoShoutcast;
                if (shoutcastHeadingView != null)
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                if (shoutcastLineView != null)
                    shoutcastLineView.setVisibility(View.VISIBLE);
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(r);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.GONE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
            else {
                String r = trackInfoDescription;
                if (descriptionHeadingView != null)
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                if (descriptionLineView != null)
                    descriptionLineView.setVisibility(View.VISIBLE);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(r);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // Scroll the description view back to where the user had it.
                    final ScrollView scroll =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        // Posted to the scroll view so the scroll happens on a later pass of the
                        // UI thread, not during preparation.
                        scroll.post(new Runnable() {
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses how to fetch info: close the spinner when no item is set, a stream metadata
            // fetch for live items, an asset read for packaged files, or a file read otherwise.
            // Every task reports through showTrackInfo.
            final AudioItem audioItem = gettingTrackInfoItem;
            if (audioItem == null) {
                if (handler != null) {
                    // Removing is posted rather than done at once, since this runs while the
                    // dialog is being prepared.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            else if (audioItem.type.isLive()) {
                // Get metadata.
                if (isDifferentFromLastBad(audioItem.uri)) {
                    gettingTrackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(audioItem, info);
                        }
                    };

                    // The task is stored in infoTask before it starts so the spinner's cancel
                    // handler can reach it.
                    StreamMetadataTask task = new StreamMetadataTask(listener);
                    infoTask = task;
                    task.execute(new String[] { audioItem.uri });
                }
                else {
                    showTrackInfo(audioItem, TrackInfo2.empty());
                }
            }
            else {
                gettingTrackInfoItem = audioItem;

                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(audioItem, info);
                    }
                };

                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    // Open asset file.
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets under a folder open as folder/uri: folder "audio" and uri "a.mp3"
                        // give "audio/a.mp3", while a null or empty folder gives "a.mp3".
                        String path = (folder != null && ! "".equals(folder)) ? folder + "/" + uri : uri;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        task.execute(new AssetFileDescriptor[] { afd });
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened the fetch is abandoned and the spinner
                        // removed, with no info dialog.
                        ex.printStackTrace();
                        infoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                else {
                    // Items that are neither live nor assets are read by URI through FileInfoTask.
                    FileInfoTask task = new FileInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[] { audioItem.uri });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Storage permission result. Codes 1, 2 and 3 start ringtone types 1, 2 and 4 for the
        // pending row; a denial or empty result does nothing, and the pending request is cleared
        // in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. The manager's stored status decides:
        // EXPANDED expands again, SAVED reloads if no older than one day, and other statuses do
        // nothing.
        if (! playlistExpandable) return;
        AdManager.refresh();
        PlaylistStatus status = Audio230333_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that the instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys mirror the reads in onCreate.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog shows content.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service, so the player can keep playing in the background.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            // The START action and PLAYER_TYPE 0 go with the bind request.
            Intent intent = new Intent(
                    "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receivers for broadcast actions
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter(
                    "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter);
        }

        // Register the receiver for broadcast actions from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter = new IntentFilter(
                    "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentfilter);
        }

        // Register the receiver for broadcast actions from PlaylistManager
        if (playlistManagerReceiver == null) {
            // PlaylistManager results for this screen: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter intentfilter = new IntentFilter(
                    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentfilter);
        }

        // Draws the seek bar if the service is already connected; otherwise the connection
        // callback draws it.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && ! Audio230333_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop background task if it's running.
        if (cacheSyncTask != null) {
            // The cache task is cancelled before the services it reads are unbound.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from and unregister the audio service and receiver
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cached views are dropped so later calls look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
        // -1 means no primary color; the controls then keep their background but still get the
        // swatch tint.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout buttonLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ======================[ private methods ]=====================================================

    private void applyThemeColors(int swatchColor) {
        // With no swatch (-1) the active tint becomes the toolbar theme's text color when the
        // theme attribute resolves, else activeColor is unchanged; the inactive tint is derived
        // from it through ThemeUtils.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                activeColor = swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Transport buttons and time texts take the active tint; shuffle and repeat start inactive
        // until updateShuffleIcon and updateRepeatIcon tint them by mode.
        ImageView playArrowView = (ImageView)findViewById(R.id.play);
        if (playArrowView != null) {
            playArrowView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusTextView = (TextView)findViewById(R.id.track_title);
        if (statusTextView != null) {
            statusTextView.setTextColor(activeColor);
        }
        TextView playTimeView = (TextView)findViewById(R.id.time_current);
        if (playTimeView != null) {
            playTimeView.setTextColor(activeColor);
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
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * Builds share text: the title, then album, artist and year in parentheses joined by commas,
     * then the URI when hasUrl() is true, wrapped in the listening_to string. Title "Intro",
     * artist "Band", no album or year and URI "a.mp3" give "Intro (Band) a.mp3". Without a title
     * the URI alone is used; a null item gives an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist)
                            itemTitle += ", " + artist;

                        if (hasYear)
                            itemTitle += ", " + year;

                    }
                    else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear)
                            itemTitle += ", " + year;

                    }
                    else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.hasUrl()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";

                    itemTitle += item.uri;
                }
                label = itemTitle;
            }
            else {
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    private boolean canWriteSettings() {
        // Below Android M, write-settings access is treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays, using a template carrying id,
     * modes and class name, and to save it to the JSON file afterwards; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230333_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230333/playlist_712534_617121_230333";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Give the PlaylistManager our playlist to use as a template
        // when expanding the playlist.
        Audio230333_PlaylistManager.setLoadedPlaylist(expander.build());
        // Add extras for stuff to include in the playlist.
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230333_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230333_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230333_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230333_track_types);
        // Save playlist after finished expanding it.
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230333_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Start the IntentService to do the work.
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshAnimation();
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
        // phone.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isDifferentFromLastBad(String filePath) {
        // False for a null path, so a live item without a URI is never fetched.
        return (filePath != null && ! filePath.equals(lastBadHtml));
    }

    private boolean isPlayingThisPlaylist() {
        // The service plays this screen's list only when its list matches ours; a null service or
        // list means no.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }
    /**
     * Asks the manager to read the saved JSON list, passing the maximum acceptable age; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.action.LOAD",
                null, this, Audio230333_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230333_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        startService(intent);
    }

    /**
     * Moves the list's current index first. Playback starts only if the adapter has an item at
     * that row and the service is connected.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar write the service's
            // now-playing text, since it sets the title only while that view is null.
            trackTitleView = null;

            // When not bound, the play intent doubles as the bind intent; otherwise the seek bar
            // is redrawn now.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens without a service or a new list. When the service has no list, the new
        // one is set directly.
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // An equal service list lets the new list through unchanged apart from state. A
                // list that is neither equal nor a match makes the method return, so the service
                // keeps its own list.
                if (! currentList.isEqualTo(playlist)) {
                    if (! currentList.matches(newList)) {
                        return;
                    }
                    // Try to sync up the current playlist with the new one.
                    int currentIndex = currentList.getCurrentIndex();
                    // The service list's index is kept only if the item there is the service's
                    // current item; otherwise that item is searched in the new list, first as the
                    // same item and then by URI. If the service plays "b.mp3" and the new list has
                    // it at row 3, row 3 becomes current.
                    if (currentIndex == -1 || ! AudioItem.areSame(
                            currentList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newList.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playback state before it replaces the
                // service's list.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reconciles cache records with the shown list off the UI thread and reports whether any
     * record changed. It reaches the list and both services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio230333 activity;

        protected final Object doInBackground(Object[] passedParams) {
            boolean somethingChanged = false;
            String uri = null;

            if (activity.playlist != null && activity.cacheService != null) {
                // Preference flags: whether cached files are kept, and whether queued items start
                // downloading.
                boolean saveMP3 = CachePreferences.isCacheEnabled();
                boolean queueFiles = CachePreferences.isAutoDownloadEnabled();
                // Clear the flag of cached files that are gone or not to be kept.
                // Set state to stopped for files that are no longer playing.
                // Start queued files if queueing is enabled.
                if (activity.audioService != null) {
                    // With the service connected, play states are synced too. Only the service's
                    // current item on this list counts as current; otherwise an empty item is
                    // compared, so no row matches.
                    boolean playingActivePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (playingActivePlaylist) {
                        current = activity.audioService.getCurrentItem();
                    }
                    else {
                        current = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    AudioItem item;
                    boolean isCurrentItem;
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;
                        item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        uri = item.uri;
                        isCurrentItem = item.matches(current);
                        if (activity.cacheService.contains(uri)) {
                            boolean fileExists = false;
                            // See if file exists.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A flagged record keeps its flag only if caching is on and its file
                            // exists; otherwise the flag is cleared.
                            if (cacheItem.flagged) {
                                if (saveMP3) {
                                    fileExists = checkCacheFile(uri);
                                }
                                if (! fileExists) {
                                    activity.cacheService.setFlag(uri, false);
                                    somethingChanged = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A PLAYING or STREAMING record that is not the current item of this
                            // list becomes STOPPED. QUEUED records start downloading when
                            // auto-download is on, unless live or not cacheable.
                            if (! queueFiles ||
                                    cacheState != CacheItem.CacheState.QUEUED) {
                                if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (! playingActivePlaylist || ! isCurrentItem) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STOPPED);
                                        somethingChanged = true;
                                    }
                                }
                            }
                            else {
                                if (item.isCacheable() && ! item.type.isLive()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            }
                        }

                        // The current item's record then follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged when stopped.
                        if (playingActivePlaylist && isCurrentItem) {
                            // Set state to PLAYING or STREAMING, based on player state.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.STREAMING);
                                    somethingChanged = true;
                                }
                                else {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.PLAYING);
                                    somethingChanged = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                // Set state to PAUSED if paused.
                                activity.cacheService.setStatus(
                                        uri, CacheItem.CacheState.PAUSED);
                                somethingChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Clear the flag of cached files that are gone or not to be kept.
                    int n = activity.playlist.size();
                    // Without a service only the flag check runs.
                    AudioItem item;
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) break;
                        item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            boolean fileExists = false;
                            // See if file exists.
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.flagged) {
                                if (saveMP3) {
                                    fileExists = checkCacheFile(uri);
                                }
                                if (! fileExists) {
                                    activity.cacheService.setFlag(uri, false);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(somethingChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The rows are redrawn only when a record changed and the task was not cancelled.
            Boolean somethingChanged = (Boolean)obj;
            if (! isCancelled()) {
                if (somethingChanged && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        // ---[ private methods ]---

        boolean checkCacheFile(String uri) {
            // True only for a non-empty URI whose cache file exists on disk.
            return (activity.cacheService != null &&
                    uri != null && uri.length() > 0 &&
                    new File(activity.cacheService.getFilePath(uri)).exists());
        }
    }

    /**
     * Creates the adapter the first time and swaps its list afterwards, then scrolls to the row
     * saved by savePlaybackState.
     */
    void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio230333);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the playlist to its last position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row defaults to 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        // Auto-play is consumed here only when both playlist and service exist. It plays the first
        // track when the service is stopped, or when it is paused on another playlist, and it is
        // cleared either way.
        if (autoPlayPending) {
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                boolean callPlayTrackAt = false;
                if (audioService.isStopped()) {
                    callPlayTrackAt = true;
                }
                else if (audioService.isPaused()) {
                    if (! sameList) {
                        callPlayTrackAt = true;
                    }
                }
                if (callPlayTrackAt) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void requestStoragePermission(int requestCode, int position) {
        // The pending values are stored before any dialog so the callbacks can read them.
        pendingRequestType = requestCode;
        pendingPosition = position;
        // When WRITE_EXTERNAL_STORAGE is already granted the ringtone is set at once; otherwise a
        // rationale dialog or the system request follows and the result comes to
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial, so an explanation comes first and its OK button
            // requests again with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() { // when user responds
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask the user to grant WRITE_EXTERNAL_STORAGE permission.
                                        ActivityCompat.requestPermissions(Audio230333.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() { // when cancelled
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                // The callback method gets the result of the request.
            }
        }
        else {
            // Same code-to-type mapping as onRequestPermissionsResult: 3 becomes type 4.
            switch (requestCode) {
                case 1:
                    startSetRingtone(position, 1);
                    break;

                case 2:
                    startSetRingtone(position, 2);
                    break;

                case 3:
                    startSetRingtone(position, 4);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Stores the request and explains why the settings screen is needed; OK opens this package's
     * write-settings page with SETTINGS_CODE, and cancel or any other button drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestType = requestCode;
        pendingPosition = position;
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() { // when user responds
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Ask the user to grant WRITE_SETTINGS permission.
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(
                                    Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                            startActivityForResult(intent, SETTINGS_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingPosition = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() { // when cancelled
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
            });
    }

    private void savePlaybackState() {
        // Save the position of the first visible item in the list view.
        if (layoutManager == null) return;
        // Saves the first fully visible row, with NO_POSITION stored as 0, plus the list's
        // playback state name and current index, in the per-activity preferences
        // refreshPlaylistView reads.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before the method returns.
                editor.commit();
            }
        }
    }

    /**
     * Hands the current list to the manager through its static slot and starts a SAVE to the same
     * JSON file LOAD reads.
     */
    private void savePlaylist() {
        // Save the current playlist to its file.
        Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.action.SAVE",
                null, this, Audio230333_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230333_playlist.json");
        // Give the PlaylistManager the Playlist object to save.
        Audio230333_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; callers switch on which.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to our list, shuffling it when turning shuffle on, and to the service's
     * list, which is reshuffled only if its order differs from ours or we have no list. The mode
     * is then stored and the icon updated.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist aPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (! aPlaylist.hasSameOrder(playlist)) {
                        aPlaylist.shuffle();
                    }
                }
                else {
                    aPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save shuffle mode to project preferences file.
        SharedPreferences prefs = getAudioPreferences(); // Save in shared prefs file.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException for
     * an unknown stored name. The list, service and SEQUENTIAL fallbacks are reached only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Retrieve shuffle mode from project preferences file.
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save repeat mode to project preferences file.
        SharedPreferences prefs = getAudioPreferences(); // Save in shared prefs file.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Reads the stored mode, defaulting to OFF, with the same valueOf behavior and the same
     * fallbacks when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Retrieve repeat mode from project preferences file.
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Named preferences holding the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        // Yields "audio_event".
        String EVENT_NAME = "Audio".toLowerCase() + "_event";
        return EVENT_NAME;
    }

    /**
     * Maps ringtone types 1, 2 and 4 to the names used in error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case 1:
                nameResId = R.string.ringtone;
                break;

            case 2:
                nameResId = R.string.notification_sound;
                break;

            case 4:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Records the text in statusText for saving and for the stopped-state checks, then writes it
     * to the cached title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Called when a metadata task finishes. Clears the task state, then on the UI thread removes
     * the spinner, fills the dialog fields and opens the info dialog. Info that is not the
     * TrackInfo2.empty() instance, compared by reference, adds the song title and a block of
     * status, listener and bitrate lines.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        infoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (info != null && info != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        // For title "Station" and song "Tune" this gives "Station", two line
                        // separators, then "Tune"; an empty song title leaves just "Station".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ?
                                audioItem.title + eol + eol + info.getSongTitle() :
                                audioItem.title;
                        trackInfoShoutcast =
                                getString((info.status != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so those rows stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) return;
        toast.setText(msg);
        toast.show();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets refreshSpinning
     * so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // Start it once the menu item exists.
            refreshSpinning = true;
        }
    }

    /**
     * Checks in order: external storage mounted, list present, valid row, not a live stream, and a
     * phone for type 1. Each failure shows a toast and stops; on success SetRingtoneService gets
     * the item, the list's folder and the type.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        // See if media state is ready to access external storage.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Display error message to user
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem =
                playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (! hasTelephony() &&
                ringtoneType == 1) {
                // No phone, so a ringtone can't be set.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
        }
        // Start service.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM",
                audioItem);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
        startService(intent);
    }

    /**
     * Collapses the refresh action view if present and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * OFF and unknown modes show the repeat icon in the inactive tint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            Drawable drawable;
            switch (repeatMode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(drawable);
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(drawable);
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(drawable);
                    repeatView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatView.setImageDrawable(drawable);
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateSeekBar() {
        // The bar is looked up on each call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is usable only while the service plays this list; otherwise it is disabled
            // and the buttons are left unchanged.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max is the track duration, so progress uses the same units as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    String s;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    s = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(s);

                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Listen for user changes to seek bar position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this list; in every other case play shows.
        boolean isOurPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon with the inactive tint; SHUFFLE only changes the
     * tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            Drawable drawable;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentNavigator with the "material" key.
        return parentNavigator.isReachable(this, "material");
    }

    // ======================[ inner class definitions ]=============================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            // Filter broadcasts from other services.
            if (! isPlayingThisPlaylist())
                return;

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String stateDescr = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws for any other
                // value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateDescr);
                // Stopped resets bar and time, shows play, stops blinking and blanks the title
                // unless it shows the no-track text; Playing redraws the bar and stops blinking;
                // Paused starts blinking; Preparing shows the now-playing title, the pause button
                // and zeroed time.
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && ! statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Reset the seekbar length.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Show the pause button.
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only when the bar is cached; a missing SEEK_POSITION
                // extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; with the service stopped and a title
                // other than no-track showing, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                // Errors replace the title with the service's message when one is sent.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the old playlist in the AudioService with this new one.
                boolean sameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio230333_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service on its current track where the new list holds it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the file at once.
                    savePlaylist();
                    // When the service held the previous list or none, the new list is set even if
                    // syncServicePlaylist returned early.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Blinking resumes if the service is paused on this list.
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, against the list before replacement.
                boolean sequentialList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio230333_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sequentialList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager sent no list.
                stopRefreshAnimation();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230333.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                // STATUS names a PlaylistStatus; only ERROR_EXPANDING acts, by stopping the
                // spinner.
                PlaylistStatus status = (statusCode != null) ? PlaylistStatus.valueOf(statusCode) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }
}
