/*
 * Runs an audio list screen whose playback lives in a bound AudioService, beside AudioCacheService
 * for downloads and SetRingtoneService for ringtone, notification and alarm sounds. onStart binds
 * the services and registers receivers for player, ringtone and playlist manager broadcasts, and
 * onStop releases them. The activity's own playlist is built from resource arrays in onCreate, or
 * handed over by Audio230290_PlaylistManager through a static slot and a broadcast. While that
 * list matches the service's list, the seek bar, buttons, title and rows follow the service.
 * Context menu sound jobs pass write-settings and storage permission steps before
 * SetRingtoneService starts.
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

public class Audio230290 extends AndromoActivity 
                       implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sInitialized = true;

    /**
     * Shared by every instance of the screen; isParentReachable asks it about this activity under
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the muted swatch color in onToolbarSwatchReady and painted behind the music
     * controls. It is only replaced when a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored across recreation. The Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and nulled in onDestroy. While it is null, most
     * controls and menu actions quietly do nothing.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and clears the
     * field. A later onStart therefore registers again without doubling up.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's connect callback and the unbind in onStop; onStart binds
     * again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
     * onSaveInstanceState. It is null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState while the dialog
     * is showing and applied by onPrepareDialog. A newly filled dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog (id 2). The stored-file listener or
     * setShoutcastTrackInfo sets them, and onSaveInstanceState keeps them. A null or empty value
     * hides that section, heading and divider included.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so after recreation onCreate
     * treats the info dialog as still wanted. The success, failure and cancel paths all clear it.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it. Every listener path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by isDifferentFromLastHtml. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the playlist manager service must expand
     * rather than one built directly here. It decides whether onRestart reloads or re-expands and
     * whether onStop saves the list to a file.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start, with no saved state. The first of onServiceConnected and
     * refreshPlaylistView that sees both a list and the service consumes it, possibly playing
     * track 0.
     */
    private boolean pendingPlaylistLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when onCreateOptionsMenu removed it or has not run yet.
     * startRefreshAnimation and stopRefreshAnimation only touch it when it is non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so that onCreateOptionsMenu
     * can start it. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable lists
     * and is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible. Its buttons and cancel clear it, and
     * onPrepareDialog fills the dialog only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list. isPlaylistPlaying compares it with the service's list through
     * matches, and that result decides whether broadcasts, the seek bar and the pause button
     * follow the service.
     */
    private Playlist playlist;
    private LoadTask pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds -1 until onCreate resolves it once through AppColors.getDefaultColor. It is later
     * passed to AppColors.getLabel for the share fallback text.
     */
    int themeResId = -1;
    /**
     * Request code for the system write-settings screen. onActivityResult resumes the parked sound
     * job when this code comes back.
     */
    private static final int REQ_WRITE_SETTINGS = 50;

    /**
     * A sound job waiting on permission: the context menu group (1 ringtone, 2 notification, 3
     * alarm) and the playlist index. The value -1 in both means nothing is pending. The branches
     * that finish or abandon a job reset both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tint colors for the control icons and time texts, replaced by applyToolbarTheme. The
     * inactive tint marks the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnect.
     * serviceBindRequested covers the gap between bindService and the connect callback, so onStart
     * does not bind twice. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    private boolean timeTextHidden = false;
    /**
     * Bound to the thread that builds the activity. The info task callbacks post their dialog work
     * through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no display is returned.
     */
    private int lastRotation = -1;

    /**
     * The cache service is asked to save under the first name. The playlist manager loads, saves
     * and expands the second.
     */
    private static final String CACHE_DATA_FILE = "Audio230290_cache.dat";
    private static final String PLAYLIST_FILE = "Audio230290_playlist.json";

    /**
     * Callbacks for the playback service binding that onStart and playTrackAt request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the playback service is bound. It refreshes the player UI, then reconciles the
        // two lists. If the service already holds a non-empty list that matches ours, the
        // service's object is adopted and shown, so both sides share one list. If the service has
        // no list or an empty one, ours is pushed to it. A non-matching service list is left in
        // place.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so calls go straight to it
            // within this process.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            // A player found paused on reconnect restarts the blinking of the current time text.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Whenever the service's list is taken or replaced here, startIndex goes
                        // back to 0 and autoplay is switched off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // On a fresh start only (no saved state), track 0 plays once the service is
                // reachable, if it is stopped or paused on another list, as in refreshList.
                if (pendingPlaylistLoad) {
                    // && binds tighter than ||. Track 0 plays when the service is stopped, or when
                    // it is paused on a list that is not ours. A service paused on our own list
                    // keeps its place.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrackAt(0);
                    }
                    pendingPlaylistLoad = false;
                }
            }
            // Shuffle and repeat icons are redrawn from the stored modes once the service is
            // reachable.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connect the cache service is asked to save under CACHE_DATA_FILE.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestSave(CACHE_DATA_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Any pending cache task is dropped together with the binding.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (timeTextHidden) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                timeTextHidden = !timeTextHidden;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and the current time text. It reposts itself on
     * the seek bar one second later only while the service is playing, so the loop ends on its own
     * after pause or stop. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio230290.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230290_activity_title);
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
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now held and
     * a job is parked, the job moves on to the storage permission step. Otherwise the parked job
     * is dropped. The superclass runs afterwards for every request code, this one included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    checkStoragePermissionThenSet(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id. Play, pause and stop become action intents
     * to the playback service. Prev and next go through the service only while it plays this list.
     * Otherwise they just move this list's cursor and redraw the rows, or show error_no_playlist
     * when there is no list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play first makes the service use this list, then asks for the list's current
                // index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, only our cursor moves, so the next play starts
            // from the new position.
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so each tap toggles between SHUFFLE and
            // SEQUENTIAL.
            if (currMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Each tap moves repeat one step, from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast naming the new mode.
            Playlist.RepeatMode currMode = getRepeatMode();
            switch (currMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative indices are ignored; any other index plays that row through playTrackAt.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        String eventName = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry stores the row index as its item id and
     * the action as its group id, and onContextItemSelected reads both back. Invalid indices get
     * no entries. The info entry needs an item at the row, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, using the item id as the playlist
     * index. An id of -1 goes to the superclass. The three sound groups check write-settings
     * permission, then storage permission, and finally start SetRingtoneService. Cases that break
     * out of the switch still return true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Live and stored items both open the progress dialog (id 3).
                        // onPrepareDialog then picks the fetch method from pendingItem's type.
                        if (audioItem.type.isLive()) {
                            pendingItem = audioItem;
                            showDialog(3);

                        } else {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                }

                return true;

            case 1:
                if (ringtoneMenuEnabled) {
                    // Without write-settings permission the job is parked and the user is asked
                    // first. onActivityResult picks it up after the system screen.
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(1, itemIndex);
                    } else {
                        checkWriteSettingsThenSet(1, itemIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(2, itemIndex);
                    } else {
                        checkWriteSettingsThenSet(2, itemIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(3, itemIndex);
                    } else {
                        checkWriteSettingsThenSet(3, itemIndex);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemIndex);
                        if (shareItem != null) {
                            String text = buildTrackLabel(shareItem);

                            // An empty label falls back to listening_to filled with the label from
                            // AppColors.getLabel.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getLabel(this, themeResId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Downloads are limited to cacheable, non-live items. With the cache service
                    // bound, the call goes to it directly. Otherwise a DOWNLOAD intent starts the
                    // service with the uri and an autoplay flag, which is true here and false in
                    // group 12.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);

                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        String eventName = getEventName();
                        String category = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                            return true;

                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deleting the cached copy works like the downloads: a direct call when
                        // bound, otherwise a DELETE intent carrying the uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;

                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            }

            case 13:
                if (playlist != null) {
                    // Cancelling a download needs the bound cache service. Unbound, the case
                    // breaks out and the item still reports as handled.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

            case 14:
            case 15: {
                playTrackAt(itemIndex);

                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
                return true;
            }

            case 16:
                // Pause and stop act only when this row is the current track of our list and the
                // service is playing that same list.
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    // For the service's current row the track is also rewound to 0. In both
                    // branches the cache service sets that uri's version to 0, and the rows are
                    // redrawn only when that happened.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemVersion(playlist.getUri(itemIndex), 0);
                        }
                        handled = true;

                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemVersion(playlist.getUri(itemIndex), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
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

    /**
     * Sets up the controls and the list, restores dialog and refresh state, then obtains the
     * playlist. An expandable list is requested from the playlist manager service and arrives
     * later through PlaylistManagerReceiver. A plain list is built from the resource arrays right
     * away. When the manager is already loading or expanding, no new request is made.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230290_activity_title);

        // The controls come from a ViewStub. If inflating yields no view, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields. updatePlayPauseButtons looks them up again if they
        // are still null.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // AppColors.getDefaultColor is looked up only once; themeResId holds -1 until then.
        if (themeResId == -1) {
            themeResId = AppColors.getDefaultColor(this);
        }

        boolean showTrackInfoOnResume = false;

        // Restoring state. A saved pendingItem means an info fetch was cut off, so the info dialog
        // is treated as still wanted.
        if (savedInstanceState != null) {
            showTrackInfoOnResume = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoOnResume;

            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfoOnResume = true;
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
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start, with no saved state, may auto-play track 0. A restored screen leaves
        // the player as it is.
        pendingPlaylistLoad = savedInstanceState == null;

        if (!Audio230290_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio230290_track_types, R.array.Audio230290_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // While the info dialog is showing or wanted, maxAgeMillis is 0. Otherwise it is
                // 86400000 ms, which is 24 hours.
                loadPlaylistService(showingTrackInfo || showTrackInfoOnResume ? 0L : 86400000L);

            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio230290/playlist_712534_617121_230290";

                Playlist.PlaylistExpander pb = builder.fromResources(
                        this,
                        R.array.Audio230290_track_files,
                        R.array.Audio230290_track_titles,
                        R.array.Audio230290_track_descriptions,
                        R.array.Audio230290_track_types);
                // Modes come from the stored preferences, so a built list starts in the last
                // chosen shuffle and repeat modes.
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = getRepeatMode();
                pb.className = this.getClass().getName();
                playlist = pb.build();

                refreshPlaylistView();
            }

        } else {
            // On a fresh start during a manager run, the need for the refresh action is still
            // worked out. A restored start keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio230290_track_types, R.array.Audio230290_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio230290_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints are applied last, once the inflated controls exist. The value -1 makes
        // applyToolbarTheme read the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Creates dialog 2, the info box, whose view is kept in trackInfoView for onPrepareDialog to
     * fill. It also creates dialog 3, an indeterminate progress box shown while info is fetched.
     * Closing dialog 2 by button or cancel clears showingTrackInfo. Cancelling dialog 3 cancels
     * the running task and removes the dialog, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, buttonHandler)
                        .setOnCancelListener(cancelHandler)
                        .create();
            }

            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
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

                return progDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Share is promoted to an always-visible action with its icon when shareActionEnabled is set;
     * otherwise it is removed. The refresh item is kept and remembered only while
     * needRefreshAction holds, and a refresh animation requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the superclass's delayed ad handling, the banner is loaded again into the content ad
     * layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Stops the blinker, cancels any running info fetch and drops the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        titleBlinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Refresh saves the scroll position and current track before asking the manager to expand
     * again. Share builds a listening_to text from what the service plays, otherwise from this
     * list's current item, and uses the app label as the last fallback. Stop sends a stop intent
     * when the service is known.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String trackName = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track is skipped. The current item's uri is
                    // added after a space when the item has one.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += audioItem.uri;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackName += buildTrackLabel(playlist.getCurrentItem());
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, AppColors.getLabel(this, themeResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Items not handled here go to the superclass. The result is true when either side handled
        // the item.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Every pause writes the scroll position and the list's playback state to preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills dialogs each time they are about to show. For dialog 2, every section with text is
     * shown and every empty one is hidden with its heading and divider. For dialog 3 the fetch for
     * pendingItem starts here, so each showing of the progress box starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String value;
                        // An empty or missing title shows the track_has_no_title text instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            value = trackInfoTitle;
                        } else {
                            value = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(value);
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }

                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descTitle != null) {
                            descTitle.setVisibility(View.VISIBLE);
                        }

                        if (descDivider != null) {
                            descDivider.setVisibility(View.VISIBLE);
                        }

                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, so it runs after
                            // the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    } else {
                        if (descTitle != null) {
                            descTitle.setVisibility(View.GONE);
                        }

                        if (descDivider != null) {
                            descDivider.setVisibility(View.GONE);
                        }

                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3: {
                // The item is kept in a final local because the listeners below run later, after
                // pendingItem may have been cleared.
                final AudioItem finishedItem = pendingItem;
                if (finishedItem != null) {
                    if (finishedItem.type.isLive()) {
                        // A stream whose uri equals lastBadHtml is not queried again. It gets
                        // TrackInfo2.empty() and shows only the item's own fields.
                        if (isDifferentFromLastHtml(finishedItem.uri)) {
                            pendingItem = finishedItem;

                            // Stream metadata goes to showTrackInfo, which clears the task and
                            // hands the dialog switch to the main handler.
                            TrackInfoTask.Listener infoTasksListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 shoutcastInfo) {
                                    showTrackInfo(finishedItem, shoutcastInfo);
                                }

                                @Override
                                public void onTrackInfoError(String item, Exception ex) {
                                    // Every failure path clears the task and the pending item,
                                    // removes the progress dialog and shows
                                    // unable_to_get_track_info.
                                    trackInfoTask = null;
                                    pendingItem = null;

                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showToast(getString(R.string.unable_to_get_track_info));
                                            }
                                        });
                                    }
                                }
                            };

                            StreamMetadataTask remoteInfoTask = new StreamMetadataTask(infoTasksListener);
                            trackInfoTask = remoteInfoTask;
                            // The stream uri is the task's single argument.
                            remoteInfoTask.execute(new String[]{finishedItem.uri});

                        } else {
                            TrackInfo2 shoutcastInfo = TrackInfo2.empty();
                            showTrackInfo(finishedItem, shoutcastInfo);
                        }

                    } else {
                        pendingItem = finishedItem;

                        TrackInfoTask.Listener assetInfoTaskListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                // The task and the pending item are cleared at once. The dialog
                                // swap waits for the main handler.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String title;

                                            removeDialog(3);

                                            // Title preference goes from the file's own tag, to
                                            // the playlist title, to track_has_no_title. For
                                            // example, an empty tag title with item title "Intro"
                                            // gives "Intro".
                                            if ((info.title != null) && (info.title.length() > 0)) {
                                                title = info.title;

                                            } else {
                                                title = finishedItem.title;
                                            }

                                            if ((title == null) || (title.length() <= 0)) {
                                                title = getString(R.string.track_has_no_title);
                                            }

                                            // Missing tags become empty strings, which
                                            // onPrepareDialog hides.
                                            if ((info.artist == null) || (info.artist.length() <= 0)) {
                                                trackInfoArtist = "";

                                            } else {
                                                trackInfoArtist = info.artist;
                                            }

                                            if ((info.album == null) || (info.album.length() <= 0)) {
                                                trackInfoAlbum = "";

                                            } else {
                                                trackInfoAlbum = info.album;
                                            }

                                            if ((info.year == null) || (info.year.length() <= 0)) {
                                                trackInfoYear = "";

                                            } else {
                                                trackInfoYear = info.year;
                                            }

                                            // Stored files have no stream section, so it is
                                            // emptied here. The description comes from the
                                            // playlist item, with null read as empty.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = (finishedItem.description != null) ? finishedItem.description : "";
                                            trackInfoTitle = title;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onTrackInfoError(String item, Exception ex) {
                                trackInfoTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_get_track_info));
                                        }
                                    });
                                }
                            }
                        };

                        if (finishedItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoTaskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = finishedItem.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set. For example, folder "tones" and uri "a.mp3" open
                                // "tones/a.mp3". A null or empty folder opens "a.mp3" as it is.
                                String folderName = playlist != null ? playlist.folder : null;
                                if ((folderName != null) && (!"".equals(folderName))) {
                                    fileName = folderName + "/" + fileName;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which leads into the failure path below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});

                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_get_track_info));
                                        }
                                    });
                                }
                            }

                        } else {
                            // Non-asset files go through FileInfoTask with the same
                            // listener.
                            FileInfoTask remoteTrackInfoTask = new FileInfoTask(assetInfoTaskListener);
                            trackInfoTask = remoteTrackInfoTask;
                            remoteTrackInfoTask.execute(new String[]{finishedItem.uri});
                        }
                    }

                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // dropped and the error toast shown.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.unable_to_get_track_info));
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. A repeat mode
     * outside the three listed checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = shuffleSubMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu group of the parked job, 1, 2 or 3. On a grant the job runs
     * with pendingTrackPosition, and group 3 becomes service type 4, the alarm type according to
     * getRingtoneTypeName. A denial does nothing. Afterwards the pending fields are reset for
     * every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackPosition, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For expandable lists, the manager's stored status decides what happens when the user
     * returns. EXPANDED asks for another expansion, and SAVED reloads from the file with a 24 hour
     * maximum age. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus expandResult = Audio230290_PlaylistManager.readStatus(this);
            if (expandResult == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandResult == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The info dialog's scroll offset is read from the live view
     * only while that dialog shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless a bind is done or pending, binds the cache service, and
     * registers the three receivers. The player UI is refreshed last. If the service is not
     * connected yet, that refresh disables the seek bar, and onServiceConnected refreshes again
     * later.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0, the same type the play
            // button sends.
            Intent audioServiceIntent = new Intent(
                    "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * An expandable list is saved to its file unless the manager is busy saving or expanding. Then
     * the cache task is cancelled, both services are unbound, and all three receivers are
     * unregistered and cleared. The cached title view and seek bar are dropped so they are looked
     * up again, and the refresh animation stops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio230290_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A muted color of -1 leaves the controls' background as it is. The tints are always updated,
     * and a text color of -1 makes applyToolbarTheme read the theme's color instead.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int textColor) {
        if (mutedColor != -1) {
            toolbarColor = mutedColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns listening_to formatted with a label for the item. With a title, the label is the
     * title, then the non-empty album, artist and year in parentheses joined by commas, then the
     * uri when hasUrl. For example, title "T", album "A", no artist and year "Y" give "T (A, Y)".
     * Without a title the label is just the uri, and a null item gives an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                trackTitle = title;
                if (haveAlbum || haveArtist || haveYear) {
                    trackTitle += " (";

                    if (haveAlbum) {
                        trackTitle += album;
                        if (haveArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }

                    } else if (haveArtist) {
                        trackTitle += artist;
                        if (haveYear) {
                            trackTitle += ", " + year;
                        }

                    } else if (haveYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.hasUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }

            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Second step of a sound job. It parks the job, then checks WRITE_EXTERNAL_STORAGE. If
     * granted, the job runs at once, with group 3 becoming type 4, and the fields are reset. If
     * not, either a rationale dialog whose OK requests the permission or a direct request follows.
     * Both use the group as the request code, so onRequestPermissionsResult finishes the job.
     */
    private void checkStoragePermissionThenSet(int ringtoneType, int trackPosition) {
        pendingPermissionType = ringtoneType;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String explanation = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener selectionHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio230290.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showPermissionDialog(explanation, selectionHandler, cancelHandler);
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }

        switch (ringtoneType) {
            case 1:
                startSetRingtoneService(trackPosition, 1);
                break;
            case 2:
                startSetRingtoneService(trackPosition, 2);
                break;
            case 3:
                startSetRingtoneService(trackPosition, 4);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Starts the playlist manager's LOAD action for PLAYLIST_FILE, passing maxAgeMillis through.
     * PlaylistManagerReceiver handles the broadcasts that report the result.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.action.LOAD",
                null, this, Audio230290_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a stream. With real metadata, meaning any info other than the
     * TrackInfo2.empty() instance compared by identity, a non-empty song title goes after the item
     * title and a blank line. For example, "Radio" and "Song" give "Radio", a blank line, then
     * "Song". The stream section lists status, listeners, peak, maximum and bitrate, and status 0
     * reads as offline. Artist, album and year are always blank.
     */
    private void setShoutcastTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and the pending item right away. On the main handler it then drops the
     * progress box, fills the fields, resets the scroll offset and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the inactive tint. SHUFFLE keeps the current
     * icon and applies the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, shuffling when the mode is
     * SHUFFLE. It then redraws the indicator and stores the mode name under PLAYLIST_MODE, where
     * getShuffleMode reads it. The optional message is shown as a toast, and commit writes
     * synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled separately only when hasSameOrder says it differs from
            // the activity list, so a shared list is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain icon and differ by
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, redraws the indicator and stores the
     * mode name under REPEAT_MODE for getRepeatMode. The optional message becomes a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this list, so a service playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file the service
     * maps it to exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri never counts as different.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of a sound job when write-settings permission is missing. It parks the job and
     * asks the user. OK opens the system screen for this app with REQ_WRITE_SETTINGS, while Cancel
     * or dismissal drops the job.
     */
    private void checkWriteSettingsThenSet(int ringtoneType, int trackPosition) {
        pendingPermissionType = ringtoneType;
        pendingTrackPosition = trackPosition;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    // Makes the service use the given playlist, keeping the current track if it is in the new one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service list, the new list is simply handed over. If the service list differs
        // from our current one and does not match the new one, the method returns and the service
        // keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when that slot still holds the
                    // item the service is playing. Otherwise the item is searched in the new list,
                    // first as an item, then by uri. For example, if index 3 holds the playing
                    // item, the new list's current index becomes 3, provided 3 is valid there.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's playback state is copied onto the new list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the shown one. Null or empty
     * messages are ignored.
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
     * A color of -1 means the text color of the toolbar theme is read; if the theme resolves to 0,
     * activeColor keeps its value. The inactive tint comes from ThemeUtils.getInactiveColor when a
     * toolbar theme exists, and equals the active tint otherwise. Playback buttons and time texts
     * get the active tint, while shuffle and repeat get the inactive one.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index holding an item, a
     * non-live item, and telephony for type 1. Each failure shows its own toast and stops. The
     * service receives the item, the playlist folder and the type, which is 1, 2 or 4.
     */
    private void startSetRingtoneService(int trackPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackPosition)) {
                    item = playlist.getItem(trackPosition);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Moves this list to the index. If the adapter has an item there and the service exists, the
     * service takes this list and a play intent for that index is sent. trackTitleText is nulled
     * so that refreshPlayerUi reloads the now-playing title. When the service is unbound, the same
     * intent also binds it, and the UI refresh waits for onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps service types to names: 1 is the ringtone, 2 the notification sound and 4 the alarm
     * sound. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is kept in statusText even when the view is missing, so it can still be saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Hands the manager a list built without the resource arrays through the static
     * setCurrentPlaylist, carrying the id, source, class name and stored modes. Then it starts
     * EXPAND with the resource array ids and PLAYLIST_FILE, asking for a save afterwards. The
     * refresh animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230290_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio230290/playlist_712534_617121_230290";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio230290_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230290_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230290_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230290_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230290_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILE);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its list, then scrolls to the saved listIndex,
     * which is 0 when none is stored. On a fresh start with the service ready, it plays track 0
     * under the same rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230290));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (pendingPlaylistLoad && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrackAt(0);
            }
            pendingPlaylistLoad = false;
        }
    }

    /**
     * One preferences file holds the shuffle and repeat modes, so every screen that opens this
     * name shares them.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins and defaults to OFF. valueOf throws IllegalArgumentException on
     * a stored name that is not a RepeatMode. The fallbacks to the playlist, the service and OFF
     * apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex, with -1 (no such row) stored as 0. With a
     * list, it also saves the list's playback state name and current index. Nothing is saved
     * without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True when the service's list matches this one. Broadcasts, the seek bar and the pause button
     * follow the service only while this holds.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The time text is forced visible, since the blinker may have stopped while the text was
     * hidden.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeText != null) {
            titleBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API level M the write-settings check is skipped and the result is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean readyToStart = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            readyToStart = true;
        }

        startProgressWhenReady = !readyToStart;
    }

    /**
     * Puts the seek bar at 0 and the current time text at 0:00, looking the seek bar up when it is
     * not cached.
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

    /**
     * Collapses the refresh action view when the item exists and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time and enables it only while the service plays this list.
     * With a prepared track, max becomes the duration and the position and both times are shown,
     * with -1 shown as 0:00. The title is refilled when its view was dropped, and the one-second
     * updater starts while playing. A user drag seeks only while this list still plays, but the
     * time text follows the thumb either way.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeString;

                    int currPosition = audioService.getPosition();
                    if (currPosition != -1) {
                        seekBar.setProgress(currPosition);
                        timeString = TimeFormatter.format(currPosition);

                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);

                    } else {
                        timeString = "0:00";
                    }

                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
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
     * The list goes through the static setCurrentPlaylist before the SAVE intent starts, because
     * the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.action.SAVE",
                null, this, Audio230290_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Audio230290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Redraws both indicators from the modes that getShuffleMode and getRepeatMode resolve.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list is read from the
     * static getCurrentPlaylist, given the stored modes, synced into the service and shown. A
     * failed load triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service takes the new list only if it
                // had none or was on the old one.
                boolean resumePlayback = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio230290_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is written straight back to PLAYLIST_FILE, then the player UI
                    // is refreshed and blinking resumes if the service is paused on this list.
                    savePlaylistToFile();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null) && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resumePlayback = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio230290_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (resumePlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops whether or not a list came back.
                stopRefreshAnimation();

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230290.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must be a PlaylistStatus name. valueOf throws on any other
                    // value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:

                            break;
                        case ERROR_SAVING:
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

    /**
     * Mirrors player broadcasts into the UI, ignoring all of them unless the service plays this
     * list. STATE_CHANGED carries a PlaybackState name, and valueOf throws on a missing or unknown
     * name. Every state change ends by redrawing the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the time to 0:00 before sound
                    // starts.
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

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real title is blanked, while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole player UI so the seek bar picks up the new
                        // duration and the updater restarts.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the play button visible and blinks the time text.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text is blanked while the service is
                // stopped and the title already shows something other than no_track; for example,
                // stopped with title "Song" and text "Song" gives "".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // The second test implies the first, so only ERROR gets here. Its message, when
            // present, becomes the title.
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache entries of every row of this list with the player
     * state, checking for cancellation before each row. The activity field must be set before
     * execute, since every read goes through it. The result is a Boolean saying whether any entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio230290 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            // Without both a list and the cache service, nothing is done and the result is false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean deleteMissingFiles = CachePreferences.isCacheEnabled();
                boolean autoCache = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, activeItem is AudioItem.empty(), and every
                    // later use of isActive also requires isPlaylistPlaying.
                    AudioItem activeItem = isPlaylistPlaying
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String key = item.uri;

                            boolean isActive = item.matches(activeItem);

                            if (activity.audioCacheService.contains(key)) {
                                CacheItem itemData = activity.audioCacheService.getItem(key);

                                // A flag stays only while the cache is enabled and the cached file
                                // exists. For example, with the cache enabled but the file
                                // deleted, the flag is cleared and the list counts as changed.
                                if (itemData.flagged && !(deleteMissingFiles && activity.isCachedFileAvailable(key))) {
                                    activity.audioCacheService.setFlag(key, false);
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState itemCacheState = itemData.state;
                                // Queued entries start downloading when auto download is on.
                                // Entries still marked playing or streaming that are not the
                                // active row become STOPPED.
                                if (autoCache && (itemCacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }

                                } else if ((itemCacheState == CacheItem.CacheState.PLAYING ||
                                        itemCacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isActive)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The active row gets the current state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves the entry as
                            // it is.
                            if (isPlaylistPlaying && isActive) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state =
                                            (activity.audioService.isStreaming())
                                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(key, state);
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only flags are checked, under the same rule as
                    // above.
                    int itemCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < itemCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.contains(key)
                                    && activity.audioCacheService.getItem(key).flagged
                                    && !(deleteMissingFiles && activity.isCachedFileAvailable(key))) {
                                activity.audioCacheService.setFlag(key, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object cacheChanged) {
            // A cancelled task leaves the views alone. Otherwise the rows are redrawn only when
            // some entry changed.
            if (!isCancelled()) {
                boolean listChanged = cacheChanged != null && ((Boolean) cacheChanged).booleanValue();

                if (listChanged && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
