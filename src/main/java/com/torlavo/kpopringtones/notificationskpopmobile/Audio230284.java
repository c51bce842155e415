/*
 * An activity that lists a fixed set of audio tracks, plays them through a bound AudioService and
 * lets the user set a track as ringtone, notification or alarm sound. The playlist comes either
 * straight from resource arrays or from Audio230284_PlaylistManager, which loads or expands it in
 * a service and reports back through broadcasts handled by PlaylistManagerReceiver. onStart binds
 * the player and cache services and registers three receivers, and onStop undoes all of it;
 * between those calls, AudioServiceReceiver and the seek-bar updater mirror playback state into
 * the transport controls. Shuffle and repeat modes live in shared preferences and are pushed into
 * both the local and the service playlist. Track details are fetched by background tasks started
 * from onPrepareDialog and shown in a dialog whose text survives recreation through the saved
 * bundle.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for PlaylistAdapter, so all row and button actions land in this class. Most state is shared
 * between the activity callbacks and the service and broadcast callbacks, which all run through
 * the same fields below.
 */
public class Audio230284 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean initialized = true;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds the matching dialog, and
     * onPrepareDialog either fills the info dialog or, for the progress id, starts the lookup that
     * later opens the info dialog.
     */
    private final static int TRACK_INFO_DIALOG = 2;
    private final static int TRACK_INFO_PROGRESS = 3;
    /**
     * Context menu group ids. The menu item id carries the row position, so onContextItemSelected
     * reads the action from the group and the track from the item id. RINGTONE, NOTIFICATION and
     * ALARM are also passed unchanged as permission request codes, which is why they equal the
     * WRITE_EXTERNAL_STORAGE_FOR_* values 1, 2 and 3.
     */
    private final static int RINGTONE = 1;
    private final static int NOTIFICATION = 2;
    private final static int ALARM = 3;
    private final static int SHARE = 4;
    private final static int TRACK_INFO = 6;
    /**
     * Further context menu groups, handled in the nested switch of onContextItemSelected. Group 15
     * shares the START_PLAYER branch and plays the row.
     */
    private final static int DOWNLOAD = 11;
    private final static int PLAY_IMMEDIATELY = 12;
    private final static int CANCEL_DOWNLOAD = 13;
    private final static int START_PLAYER = 14;
    private final static int PAUSE_PLAYER = 16;
    private final static int STOP_PLAYER = 17;
    private final static int RESET_VERSION = 18;
    private final static int DELETE = 19;
    // Request code used for the system "modify system settings" screen
    private final static int WRITE_SETTINGS_FOR_RINGTONE = 50;
    /**
     * Request codes seen by onRequestPermissionsResult. requestSoundPermissionAndSet passes
     * RINGTONE, NOTIFICATION or ALARM straight to requestPermissions, so these must keep the same
     * numbers or a granted permission would no longer reach setAsSound.
     */
    private final static int WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private final static int WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private final static int WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Stays -1 until onCreate replaces it with AppColors.getDefaultColor; both share paths pass it
     * to AppColors.getLabel for the fallback text.
     */
    private int categoryId = -1;
    private int toolbarColor;
    /**
     * The sound action waiting for a permission or the write-settings screen: the request code and
     * the row position (pendingType holds the position, not a sound type). -1 in both means
     * nothing is pending; every branch that finishes or abandons the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle, restored in onCreate, and
     * compared against R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    /**
     * Both start equal and are replaced by applyThemeColors. selectedColor tints the active
     * controls and labels; normalColor tints shuffle and repeat when off.
     */
    private int selectedColor = 0xdfffffff;
    private int normalColor = 0xdfffffff;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays need expanding by the playlist manager rather than being
     * read directly; it decides whether onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True only on a fresh create (no saved bundle). Whichever of setupList or onServiceConnected
     * first sees both a playlist and a service may start track 0 and then clears it.
     */
    private boolean needsInitialScroll;
    /**
     * serviceBound is set in onServiceConnected; bindRequested covers the time between bindService
     * and that callback so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private View trackInfoView;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retainingConfig;
    /**
     * Remembers that the refresh spinner should be showing when the refresh menu item does not
     * exist yet, so onCreateOptionsMenu can start it once the item is created. Also saved in the
     * bundle.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item is kept. onCreateOptionsMenu removes it when false; set true
     * whenever the playlist is expandable.
     */
    private boolean needsRefresh;
    private MenuItem refreshItem;
    protected RecyclerView recyclerView;
    /**
     * Gate both the context menu entries and their handling in onContextItemSelected. allowShare
     * starts false, so the per-row share entry is not offered unless it is changed.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean showShareButton = false;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Cancelled and cleared in onStop so a sync does not keep reading this activity after it
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Task listeners
     * use it to move dialog changes off their callback thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask cacheTask;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live view, and
     * onPrepareDialog scrolls back to it; a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog, one per section. They are written by fillTrackInfo or
     * the TrackInfoTask listener, read by onPrepareDialog, and carried across recreation in the
     * bundle.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose details are being fetched. While non-null, onSaveInstanceState stores it as
     * "GettingTrackInfo", and onCreate treats a restored value as a lookup to resume.
     */
    AudioItem currentItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against an item uri by isNewHtml; a live stream whose uri matches it skips the
     * metadata task and shows empty info. Marked volatile, so a write from another thread is seen
     * by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should show; cleared by its OK button or cancel, and stored so
     * the dialog can be restored.
     */
    boolean showingTrackInfo;
    /**
     * Connection to AudioService. On connect it reconciles the local playlist with the one the
     * service holds, so reopening the screen during playback reattaches to the running track
     * instead of replacing it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type fails with a
            // ClassCastException here. serviceRef holds the service instance.
            Audio230284.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio230284.this.serviceBound = true;
            // audioService must be assigned before this call, since updateSeekBar reads it to
            // enable the bar and show position and duration.
            Audio230284.this.updateSeekBar();
            // A service that is already paused shows the blinking elapsed time at once, as a
            // Paused broadcast would.
            if (Audio230284.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio230284.this.startBlink();
            }
            if (Audio230284.this.playlist != null && Audio230284.this.audioService != null) {
                Playlist servicePlaylist = Audio230284.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service is already playing an equivalent playlist, the activity
                    // adopts the service's object so both sides share one current index and
                    // shuffle order, and the adapter is pointed at it.
                    if (Audio230284.this.playlist.matches(servicePlaylist)) {
                        Audio230284.this.playlist = servicePlaylist;
                        // As in playTrack, handing over a playlist resets the service start index
                        // and turns autoplay off.
                        Audio230284.this.audioService.startIndex = 0;
                        Audio230284.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio230284.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the local playlist so
                    // play and skip commands have something to act on.
                    Audio230284.this.audioService.setPlaylist(Audio230284.this.playlist);
                    Audio230284.this.audioService.startIndex = 0;
                    Audio230284.this.audioService.setAutoPlay(false);
                }
                // needsInitialScroll is true only after a fresh create with no saved state. When
                // set, track 0 is started under the same conditions as in setupList and the flag
                // cleared once, so a rebind or recreation doesn't restart it.
                if (Audio230284.this.needsInitialScroll) {
                    boolean samePlaylist = Audio230284.this.playlist.matches(Audio230284.this.audioService.getPlaylist());
                    if (Audio230284.this.audioService.isStopped() || Audio230284.this.audioService.isPaused() && !samePlaylist) {
                        Audio230284.this.playTrack(0);
                    }
                    Audio230284.this.needsInitialScroll = false;
                }
            }
            // Icons follow the saved preferences, not the playlist, so they are correct even when
            // no playlist has loaded yet.
            Audio230284.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            Audio230284.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, which owns the download cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio230284.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio230284.this.cacheBound = true;
            // Requests that the cache service save to this activity's own file name.
            Audio230284.this.cacheService.requestSave("Audio230284_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio230284.this.cacheBound = false;
            // cacheTask is dropped together with the binding.
            Audio230284.this.cacheTask = null;
        }
    };
    // Toggles the elapsed time label on and off
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // With blinkOn false at start, the first tick hides the label and the next shows it
            // again; showCurrentTime stops the timer and forces it visible.
            if (Audio230284.this.currentTimeView != null) {
                Audio230284.this.currentTimeView.setVisibility(Audio230284.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio230284.this.blinkOn = !Audio230284.this.blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once, then reposts itself every 1000 ms only while
     * the service reports playing. It stops by itself after a pause or stop, and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio230284.this.audioService != null && Audio230284.this.seekBar != null) {
                int i2 = Audio230284.this.audioService.getPosition();
                // -1 means the service has no position; the label then shows "0:00".
                if (i2 != -1) {
                    Audio230284.this.seekBar.setProgress(i2);
                    Audio230284.this.setCurrentTime(TimeFormatter.format(i2));
                } else {
                    Audio230284.this.seekBar.setProgress(i2);
                    Audio230284.this.setCurrentTime("0:00");
                }
                if (Audio230284.this.audioService.isPlaying()) {
                    Audio230284.this.seekBar.postDelayed(Audio230284.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the string "audio_event" from the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "2001"
     * gives "Song (A, 2001)"; with a URL it becomes "Song (A, 2001) " followed by the uri. Without
     * a title, the uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is non-empty.
                // Album without artist gives "Song (Album, 2001)"; year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A non-empty title is followed by a space before the uri; an empty title would
                // take the uri with no leading space.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in R.string.listening_to, even when text stayed empty (null
        // item, or no title and no uri).
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, run once writing system settings is allowed. If external
     * storage write permission is missing it asks for it, either directly or after a rationale
     * dialog, and the answer arrives in onRequestPermissionsResult. If it is already granted, the
     * sound is set here.
     */
    private void requestSoundPermissionAndSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingType = position;
        // Three outcomes: denied with rationale shows the dialog; denied without rationale asks
        // the system at once; granted falls through to setAsSound.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Only the positive button continues, passing pendingRequestCode so
                // onRequestPermissionsResult can tell which sound type was asked for; negative,
                // other buttons or cancel clear the pending pair.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio230284.this.pendingRequestCode = -1;
                                Audio230284.this.pendingType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio230284.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio230284.this.pendingRequestCode);
                                return;
                            default:
                                Audio230284.this.pendingRequestCode = -1;
                                Audio230284.this.pendingType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio230284.this.pendingRequestCode = -1;
                        Audio230284.this.pendingType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps request code to the sound type setAsSound expects: 1 to 1 (ringtone), 2 to 2
        // (notification), 3 to 4 (alarm). Other codes do nothing.
        switch (requestCode) {
            case RINGTONE:
                setAsSound(position, 1);
                break;
            case NOTIFICATION:
                setAsSound(position, 2);
                break;
            case ALARM:
                setAsSound(position, 4);
                break;
            default:
                break;
        }
        // The action is done or dropped, so the pending pair is cleared for the next request.
        this.pendingRequestCode = -1;
        this.pendingType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy no
     * older than maxAge milliseconds (0 in onCreate while track info is being restored). The
     * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.action.LOAD",
                null, this, Audio230284_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230284_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream from server metadata. Artist, album and year are
     * always blanked, so only the title, server block and description sections can appear.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String text;
        // TrackInfo2.empty() is compared by reference, so only that shared instance counts as no
        // data. It yields the plain title and no server section.
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Track" give "Radio", two line
            // separators, then "Track". An empty song title leaves just "Radio".
            this.infoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
            // The server block has five lines: online or offline status (online when status is
            // non-zero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            text = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            this.infoTitle = item.title;
            text = "";
        }
        this.infoShoutcast = text;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        // The description comes from the playlist item whatever the metadata says.
        this.infoDescription = item.description;
    }

    /**
     * Entry point for live-stream results. It clears currentTask and currentItem at once so a
     * state save no longer records a lookup in progress, and posts the dialog switch through the
     * handler so it runs on the activity's thread even when called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.currentTask = null;
        this.currentItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a fresh one.
                    Audio230284.this.removeDialog(TRACK_INFO_PROGRESS);
                    Audio230284.this.fillTrackInfo(item, info);
                    Audio230284.this.trackInfoScrollY = 0;
                    Audio230284.this.showingTrackInfo = true;
                    Audio230284.this.showDialog(TRACK_INFO_DIALOG);
                    Audio230284.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable and use normalColor; SHUFFLE keeps
     * the current drawable and uses selectedColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.normalColor;
                    break;
                case SHUFFLE:
                    color = this.selectedColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * icon, saves the mode under PLAYLIST_MODE and shows the message if given. The service copy is
     * reshuffled only when there is no local playlist or its order differs from the local one, so
     * a shared or already matching order is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so an immediate getSavedShuffleMode (the icon tap,
                // onPrepareOptionsMenu) reads the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat drawable with normalColor, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the plain drawable, both with selectedColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.normalColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.selectedColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.selectedColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: service first, then local playlist, icon and the REPEAT_MODE
     * preference. The menu entries pass a null message, so only icon taps show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back or by touching outside, where no button is reported.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown instead of play only while playing and the service is playing this activity's
     * playlist; otherwise play shows. Buttons are looked up lazily, so calls before layout
     * inflation are skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty and the file the cache
     * service maps it to exists on disk.
     */
    private boolean isCached(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * False for a null url; otherwise true unless the url equals lastBadHtml. With lastBadHtml
     * null, any non-null url counts as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound when system settings may not be written. After the rationale
     * dialog, the positive button opens the system settings screen for this package;
     * onActivityResult with WRITE_SETTINGS_FOR_RINGTONE then re-checks the permission and resumes
     * with requestSoundPermissionAndSet.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio230284.this.pendingRequestCode = -1;
                        Audio230284.this.pendingType = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        Audio230284.this.startActivityForResult(intent, WRITE_SETTINGS_FOR_RINGTONE);
                        return;
                    }
                    default:
                        Audio230284.this.pendingRequestCode = -1;
                        Audio230284.this.pendingType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio230284.this.pendingRequestCode = -1;
                Audio230284.this.pendingType = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service on the track it is
     * playing. Nothing happens without a service or a new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's playlist equals the local one, no index is carried over. If it
                // differs and does not match the new list either, the service keeps its own
                // playlist and this method returns early.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's current index is trusted only if it points at the item
                    // actually playing. Otherwise the playing item is searched in the new list by
                    // identity, then by uri; a miss leaves -1. Example: service playing item at 3,
                    // found at 5 in the new list, sets the new list's current index to 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so rows render as playing or
                // paused immediately.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // startIndex is reset each time the service receives a playlist, as in the other
            // hand-overs.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message updates the shown toast rather than creating another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 means derive the active color from the text color of the toolbar theme; if that
     * theme attribute is missing, selectedColor keeps its previous value. normalColor becomes the
     * inactive variant from ThemeUtils, or equals selectedColor when there is no toolbar theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.selectedColor = color;
            }
        } else {
            this.selectedColor = color;
        }
        this.normalColor = this.selectedColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.normalColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.selectedColor);
        }
        // Transport controls and time labels take selectedColor; shuffle and repeat take
        // normalColor here, and their update methods recolor them when a mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.selectedColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.selectedColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.selectedColor);
        }
    }

    /**
     * Requires external storage to be mounted. Live
     * streams are refused for every type, and ringtones also on devices without phone service.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Position comes from the context menu item id or the pending pair; an invalid index
            // gives a null item and the error toast below.
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused before the phone check, so a live item always
                    // reports the live-stream message.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type codes 1, 2 and 4 go to SetRingtoneService unchanged; its outcome comes
                    // back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Views are looked up lazily and cached until onStop clears some of them; a missing view skips
     * the update.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts a row. The local current index moves first; the service is told to play only if the
     * adapter has an item at that index and the service is connected. With no service, only the
     * highlighted row changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            // Handing over the playlist resets startIndex and turns autoplay off before the play
            // intent names the track explicitly through TRACK_INDEX.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the now-playing text again,
            // since it only sets the title when titleView is null.
            this.titleView = null;
            // When the connection is not established, the play intent is reused to bind;
            // updateSeekBar then runs from onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Type 4 is the alarm sound, 1 the ringtone and 2 the notification sound; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved in the
     * bundle and restored later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion of the resource arrays by the playlist manager. A new playlist
     * shell with the saved modes is placed in the manager's static slot first, then the EXPAND
     * intent names the four resource arrays and the JSON file, with saving after expansion
     * requested. The result arrives as PLAYLIST_EXPANDED, whose handler hides the spinner shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230284_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230284/playlist_712534_617121_230284";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio230284_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230284_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230284_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230284_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230284_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230284_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Binds the current playlist to the list: the adapter is created once and later only given the
     * new playlist. The scroll position saved under listIndex by savePlaybackState is restored,
     * and on a fresh create the first track may start.
     */
    private void setupList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio230284));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.needsInitialScroll && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            // && binds tighter than ||, so track 0 starts when the service is stopped, or when it
            // is paused on a different playlist. A service paused on this same playlist is left
            // alone.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            this.needsInitialScroll = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; the list scroll and playback snapshot use
     * the activity's private getPreferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
     * that is not a RepeatMode. OFF is used when nothing is stored; the playlist and service
     * fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row is
     * fully visible, and that is saved as 0. getPreferences(Context.MODE_PRIVATE) is private to this activity;
     * setupList reads listIndex back to restore the scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist matching the local one. Most playback UI and
     * broadcast handling is gated on this, so actions on another playlist do not move this
     * screen's controls.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Ends any pause blink and forces the label visible, since the blink may have stopped with it
     * hidden.
     */
    private void showCurrentTime() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 no special permission is needed, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE disables
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshSpinning = pending;
    }

    /**
     * Used on a Stopped broadcast to return the bar and label to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar each call. It is enabled only while the service plays this playlist;
     * when the track is prepared it takes max, position, elapsed and total time from the service
     * and starts the one-second updater if playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser is false for setProgress calls made by this class, so only
                        // drags seek; dragging while another playlist plays moves the label but
                        // not playback.
                        if (fromUser && Audio230284.this.audioService != null) {
                            if (Audio230284.this.isPlayingPlaylist()) {
                                Audio230284.this.audioService.seekTo(progress);
                            }
                            Audio230284.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * The playlist is passed to the manager through its static slot and saved to the JSON file
     * that loadPlaylistFile reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.action.SAVE",
                null, this, Audio230284_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230284_playlist.json");
        Audio230284_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlink() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Both icons follow the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Negative positions (such as RecyclerView.NO_POSITION) are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        this.playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && this.hasPhoneService()) {
                contextMenu.add(RINGTONE, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                contextMenu.add(NOTIFICATION, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                contextMenu.add(ALARM, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                contextMenu.add(SHARE, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230284_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio230284.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen: the result code is not used, the permission is
     * re-checked instead. Allowed continues with the storage permission step for the pending row;
     * refused clears the pending pair.
     */
    @Override
    protected void onActivityResult(int n, int n2, Intent intent) {
        if (n == WRITE_SETTINGS_FOR_RINGTONE) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingType != -1) {
                    this.requestSoundPermissionAndSet(this.pendingRequestCode, this.pendingType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingType = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int n = view.getId();
        // Play hands the local playlist to the service and starts at its current index, 0 when
        // there is no playlist.
        if (n == R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                    this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (n == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (n == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (n == R.id.prev) {
            // Skips go to the service only when it is playing this playlist; otherwise only the
            // local cursor moves and the list is redrawn to show the new current row.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (n == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (n == R.id.indicator_shuffle) {
            // The toggle reads the saved preference, not the playlist field, so it matches the
            // icon state.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (n == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Items with no row id go to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != TRACK_INFO) {
            // "break groups" leaves the outer switch and ends at the final return true; plain
            // break inside the inner switch reaches the analytics calls and also returns true.
            groups:
            switch (groupId) {
                case RINGTONE:
                    // Each sound type checks settings permission first: allowed goes straight to
                    // the storage permission step, otherwise the write-settings dialog runs first
                    // and resumes later from onActivityResult.
                    if (this.allowRingtone) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(RINGTONE, itemId);
                            return true;
                        }
                        requestWriteSettingsAndSet(RINGTONE, itemId);
                        return true;
                    }
                    break;
                case NOTIFICATION:
                    if (this.allowNotification) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(NOTIFICATION, itemId);
                            return true;
                        }
                        requestWriteSettingsAndSet(NOTIFICATION, itemId);
                        return true;
                    }
                    break;
                case ALARM:
                    if (this.allowAlarm) {
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(ALARM, itemId);
                            return true;
                        }
                        requestWriteSettingsAndSet(ALARM, itemId);
                        return true;
                    }
                    break;
                case SHARE: {
                    if (this.allowShare) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String string2 = this.describeItem(audioItem);
                                // The fallback text with the category label applies only when
                                // describeItem returns an empty string.
                                String string = string2.length() == 0
                                        ? this.getString(R.string.listening_to, AppColors.getLabel(this, this.categoryId))
                                        : string2;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", string);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                default: {
                    switch (groupId) {
                        // Downloads through the bound cache service when connected, otherwise
                        // through a DOWNLOAD intent to AudioCacheService with AUTOPLAY true. Live
                        // streams and items that are not cacheable are skipped.
                        case DOWNLOAD: {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, true);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                            true);
                                    startService(downloadIntent);
                                    break;
                                }
                            }
                            break groups;
                        }
                        // Same routing as DOWNLOAD, with different flags (AUTOPLAY false in the
                        // intent).
                        case PLAY_IMMEDIATELY: {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri, false, false);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        // Needs the bound cache service; there is no intent fallback.
                        case CANCEL_DOWNLOAD: {
                            if (this.playlist != null && this.cacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        case START_PLAYER:
                        case 15:
                            playTrack(itemId);
                            break;
                        // Pause and stop act only on the row that is current in the service's
                        // playlist, so pausing another row does nothing.
                        case PAUSE_PLAYER: {
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break groups;
                        }
                        case STOP_PLAYER: {
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            break groups;
                        }
                        // Resets the cached version of the row to 0. For the row now playing it
                        // also seeks to the start. Without a cache service, only the playing row
                        // is reset.
                        case RESET_VERSION: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean reset = false;
                                if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemVersion(this.playlist.getUri(itemId), 0);
                                    }
                                    reset = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setItemVersion(this.playlist.getUri(itemId), 0);
                                    reset = true;
                                }
                                if (reset) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break groups;
                        }
                        // Deletes through the bound service or, when not connected, through a
                        // DELETE intent.
                        case DELETE: {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCachedFile(audioItem.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                            audioItem.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            break groups;
                        }
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
        } else if (this.playlist != null) {
            // Track info only stores the item and opens the progress dialog; onPrepareDialog
            // starts the matching lookup.
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                audioItem.type.isLive();
                this.currentItem = audioItem;
                showDialog(TRACK_INFO_PROGRESS);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio230284_activity_title);
        // Inflates the controls into the stub; a null result hides the stub.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id set in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Required to exist: recyclerView is used below without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.categoryId == -1) {
            this.categoryId = AppColors.getDefaultColor(this);
        }
        boolean bl;
        // bl ends true when the info dialog was showing or a lookup was in progress; either way
        // the playlist loads with max age 0.
        if (bundle != null) {
            bl = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = bl;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.currentItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.currentItem != null) {
                bl = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            bl = false;
        }
        // Set before the playlist branch, because the non-expandable path calls setupList right
        // away and consults it.
        this.needsInitialScroll = bundle == null;
        // If the manager is not already loading: an expandable playlist is loaded from the saved
        // file, and a plain one is built from the resource arrays and shown at once. If it is
        // loading, the result arrives through PlaylistManagerReceiver and only the expandable
        // flags and spinner are set here.
        if (!Audio230284_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230284_track_types, R.array.Audio230284_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // Reuse a cached playlist for up to one day unless track info is being restored
                this.loadPlaylistFile(!this.showingTrackInfo && !bl ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230284/playlist_712534_617121_230284";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio230284_track_files,
                        R.array.Audio230284_track_titles, R.array.Audio230284_track_descriptions,
                        R.array.Audio230284_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getSavedShuffleMode();
                withResources.repeatMode = this.getSavedRepeatMode();
                withResources.className = this.getClass().getName();
                this.playlist = withResources.build();
                this.setupList();
            }
        } else {
            if (bundle == null) {
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230284_track_types, R.array.Audio230284_track_files);
            }
            if (Audio230284_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Recorded for comparison; the display service must be present for the cast to succeed.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int n) {
        switch (n) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag so a later recreation does not reopen
                        // the dialog.
                        Audio230284.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio230284.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and clears the lookup state; removeDialog
                // discards the instance so the next track info request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio230284.this.currentTask != null) {
                            Audio230284.this.currentTask.cancel(true);
                            Audio230284.this.currentTask = null;
                            Audio230284.this.currentItem = null;
                            Audio230284.this.removeDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(n);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the action bar only when showShareButton is set; otherwise
        // it is removed from the menu.
        if (this.showShareButton) {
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
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (this.needsRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls a superclass overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops the blink, cancels any lookup and drops the service reference so later callbacks
        // see no service.
        super.onDestroy();
        this.blinkHelper.stop();
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.currentItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll and playback snapshot before asking for a new expansion.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries are handled only with a playlist; without one the item goes to
                // the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service, the text is "listening to" plus the now-playing text
                // (unless it is the no-track text) and the playing item's uri. Otherwise the
                // current playlist item is described. If both give nothing, the category label is
                // used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + playingItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppColors.getLabel(this, this.categoryId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries apply the mode and then let the superclass see the item too, since
            // handled stays false.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll and playback snapshot each time the activity leaves the foreground.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the sections from the info fields;
     * for the progress dialog it starts the lookup for currentItem.
     */
    @Override
    protected void onPrepareDialog(int n, Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows R.string.track_has_no_title.
                    titleText.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                // Each section (artist, album, year, server info, description) is shown only when
                // its text is non-empty. Heading, divider and text are toggled together.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the text;
                        // before that, scrollTo could not reach the saved offset.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio230284.this.trackInfoScrollY);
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
        } else if (n == TRACK_INFO_PROGRESS) {
            // Live streams use StreamMetadataTask unless the uri matches lastBadHtml, in which
            // case empty info is shown without a network call. Other items use AssetInfoTask for
            // assets and FileInfoTask otherwise. With no item, the progress dialog is removed.
            final AudioItem item = this.currentItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.currentItem = item;
                        StreamMetadataTask.Listener metadataListener = new StreamMetadataTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                Audio230284.this.showTrackInfo(item, info);
                            }
                        };
                        StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                        this.currentTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.currentItem = item;
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        // A failed lookup (null) shows no tags, as untagged info does.
                        final TrackInfo2 tags = info != null ? info : TrackInfo2.empty();
                        Audio230284.this.currentTask = null;
                        Audio230284.this.currentItem = null;
                        if (Audio230284.this.handler != null) {
                            Audio230284.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio230284.this.removeDialog(TRACK_INFO_PROGRESS);
                                    // The file's own title tag wins when present; otherwise the
                                    // playlist title is used. The server section is always empty
                                    // for files.
                                    Audio230284.this.infoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : item.title;
                                    Audio230284.this.infoAlbum = tags.album;
                                    Audio230284.this.infoArtist = tags.artist;
                                    Audio230284.this.infoYear = tags.year;
                                    Audio230284.this.infoShoutcast = "";
                                    Audio230284.this.infoDescription = item.description;
                                    Audio230284.this.trackInfoScrollY = 0;
                                    Audio230284.this.showingTrackInfo = true;
                                    Audio230284.this.showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.currentTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or
                        // empty folder opens the uri as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.currentTask = null;
                        this.currentItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio230284.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask fileTask = new FileInfoTask(infoListener);
                this.currentTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio230284.this.removeDialog(TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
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
                MenuItem checked = subMenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to sound types 1, 2 and 4 for the pending row. A denial, or an
     * empty result array from an interrupted request, sets nothing. The pending pair is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingType, 1);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingType, 2);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingType = -1;
    }

    /**
     * For expandable playlists, reads the manager's last status: EXPANDED starts a new expansion,
     * SAVED reloads the file with a one-day maximum age, any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio230284_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here pair with those read in onCreate; renaming one side loses that value after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.currentItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.currentItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // The scroll offset is read from the live dialog view, so reopening keeps the reader's
            // place.
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending. onStop
        // resets both flags after unbinding.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            // Binding with this START intent and BIND_AUTO_CREATE creates the service if it is not
            // running.
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is rebound whenever no connection is recorded.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if not already present; onStop unregisters and nulls
        // them, so registrations stay paired.
        if (this.stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.stateReceiver = new AudioServiceReceiver();
            if (this.stateReceiver != null) {
                this.registerReceiver(this.stateReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Redraws the seek bar; without a connected service this only disables it.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the expandable playlist unless the manager is already saving.
        if (this.playlistExpandable && !Audio230284_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.stateReceiver != null) {
            this.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached views makes the next updateSeekBar refresh the title and seek bar
        // from the service.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * n is a toolbar color, or -1 for none; when set, it becomes the controls background. n2 goes
     * to applyThemeColors, where -1 again means use the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int n, int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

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
     * Reacts to the playlist manager's results: loaded and expanded playlists replace the local
     * one and are synced to the service; not loaded starts an expansion; an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = true;
            // updateService is decided against the old playlist: false when there is no service,
            // or when the service holds a playlist that is not this one. It also keeps the later
            // setPlaylist call from running with a null service.
            if (loaded) {
                if (Audio230284.this.audioService == null
                        || Audio230284.this.audioService.getPlaylist() != null
                        && !Audio230284.this.audioService.getPlaylist().matches(Audio230284.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio230284.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio230284.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio230284_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // The saved modes override whatever the loaded playlist carried.
                    Audio230284.this.playlist = newPlaylist;
                    Audio230284.this.playlist.repeatMode = repeatMode;
                    Audio230284.this.playlist.shuffleMode = shuffleMode;
                    Audio230284.this.syncServicePlaylist(Audio230284.this.playlist);
                    Audio230284.this.setupList();
                    Audio230284.this.updateModeIcons();
                    // A loaded playlist is saved again; the expanded branch skips this because the
                    // expansion request already asked for saving.
                    Audio230284.this.savePlaylist();
                    if (updateService) {
                        Audio230284.this.audioService.setPlaylist(Audio230284.this.playlist);
                        Audio230284.this.audioService.startIndex = 0;
                    }
                    Audio230284.this.updateSeekBar();
                    // A service paused on this playlist starts the blink, matching the Paused
                    // broadcast.
                    if (Audio230284.this.audioService != null && Audio230284.this.isPlayingPlaylist()
                            && Audio230284.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio230284.this.startBlink();
                    }
                }
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Audio230284.this.expandPlaylist();
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio230284.this.audioService == null
                        || Audio230284.this.audioService.getPlaylist() != null
                        && !Audio230284.this.audioService.getPlaylist().matches(Audio230284.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio230284.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio230284.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio230284_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio230284.this.playlist = newPlaylist;
                    Audio230284.this.playlist.repeatMode = repeatMode;
                    Audio230284.this.playlist.shuffleMode = shuffleMode;
                    Audio230284.this.syncServicePlaylist(Audio230284.this.playlist);
                    Audio230284.this.setupList();
                    Audio230284.this.updateModeIcons();
                    if (updateService) {
                        Audio230284.this.audioService.setPlaylist(Audio230284.this.playlist);
                        Audio230284.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio230284.this.hideRefreshSpinner();
                return;
            }
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230284.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts carry the STATUS extra. ERROR_EXPANDING hides the spinner;
                // the other statuses change nothing here.
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio230284.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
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
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio230284.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                // valueOf needs a STATE extra naming a PlaybackState; a null or unknown value
                // throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Audio230284.this.audioService != null) {
                            Audio230284.this.setTrackTitle(Audio230284.this.audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets elapsed time to 0:00
                        // before playback begins.
                        Audio230284.this.updatePlayPauseButtons(true);
                        Audio230284.this.showCurrentTime();
                        if (Audio230284.this.seekBar != null) {
                            Audio230284.this.seekBar.setProgress(0);
                        }
                        Audio230284.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio230284.this.resetSeekBar();
                        Audio230284.this.updatePlayPauseButtons(false);
                        Audio230284.this.showCurrentTime();
                        // Stop blanks the title unless it already reads as no track.
                        if (Audio230284.this.statusText != null
                                && !Audio230284.this.statusText.equals(Audio230284.this.getString(R.string.no_track))) {
                            Audio230284.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio230284.this.updateSeekBar();
                        Audio230284.this.updatePlayPauseButtons(true);
                        Audio230284.this.showCurrentTime();
                        break;
                    case Paused:
                        Audio230284.this.updatePlayPauseButtons(false);
                        Audio230284.this.startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = Audio230284.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio230284.this.seekBar != null) {
                    int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    Audio230284.this.seekBar.setProgress(position);
                    Audio230284.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // Empty text shows R.string.no_track. While stopped, a new real title is replaced
                // by an empty string unless the current title is the no-track text.
                if (text != null && text.length() != 0) {
                    if (Audio230284.this.audioService != null
                            && Audio230284.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio230284.this.statusText != null
                            && !Audio230284.this.statusText.equals(Audio230284.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio230284.this.getString(R.string.no_track);
                }
                Audio230284.this.setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR shows its message in the title.
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio230284.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles AudioCacheService entries with the playlist and current playback in the
     * background. activity must be set before execute, since every step reads its fields. It
     * returns whether any entry changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio230284 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean cleanup = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, an empty item stands in for the
                    // playing item, so no row is treated as playing.
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(playingItem);
                            if (this.activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A flag is cleared unless caching is enabled and the file is on
                                // disk.
                                if (cacheItem.flagged && !(cleanup && this.activity.isCached(url))) {
                                    this.activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable non-live items start
                                // downloading. Otherwise, entries still marked PLAYING or
                                // STREAMING that are not the item now playing from this playlist
                                // are set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        this.activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's entry is set to STREAMING, PLAYING or PAUSED from
                            // the service state; when the service is neither playing nor paused it
                            // is left unchanged.
                            if (samePlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only stale flags are cleared; play states are left
                    // untouched.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).flagged
                                    && !(cleanup && this.activity.isCached(url))) {
                                this.activity.cacheService.setFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a completed run that changed something and while the list still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
