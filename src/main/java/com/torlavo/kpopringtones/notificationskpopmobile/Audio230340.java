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

public class Audio230340 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun;
    /**
     * One ParentChecker shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper;
    /**
     * Background for the music controls bar, taken from onToolbarSwatchReady when its first
     * argument is not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText", and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Bound player, taken from the binder in onServiceConnected and set to null in onDestroy. It
     * is null until the first connection, so uses of it are guarded by a null check or by
     * isPlayingCurrentPlaylist, which makes that check itself.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null receiver field means that receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected of the cache connection until onServiceDisconnected or onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service, or null before the connection. Several context menu actions fall back
     * to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a sync pass does not keep running after the activity
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved as "TrackInfoScrollY"; showTrackInfo resets it
     * to 0 for new info and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, filled by fillTrackInfo and saved in the instance state so a recreated
     * activity shows the same info. A null or empty text hides its whole section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. onPrepareDialog reads it to
     * start a task, showTrackInfo clears it, and onCreate treats a restored one as a pending info
     * request.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelling the progress dialog and onDestroy both cancel it, and
     * showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address compared by isNewHtml: a live item whose uri equals it gets
     * TrackInfo2.empty() instead of a new StreamMetadataTask. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be turned into a list
     * by the playlist manager. It decides whether onCreate loads or builds the list, whether
     * onStop saves it and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Created in onCreate. Adapter positions in this view are used directly as playlist indexes by
     * playTrack and the context menu.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, null before the options menu is built or when needRefreshAction is
     * false. Expanding its action view is how refresh progress is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh progress request made while refreshMenuItem was still null;
     * onCreateOptionsMenu starts the animation once the item exists. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the list comes from the playlist
     * manager.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be on screen; its OK button and its cancel clear
     * it. When restored true, onCreate passes a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * Activity's copy of the list. It is replaced by the service's own instance when the two match
     * on connection, and by the manager's current playlist on each PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast.
     */
    private Playlist playlist;
    private LoadTask pendingLoadTask;
    /**
     * Views here are looked up lazily and cached; onStop sets seekBar and trackTitleView to null
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet; onCreate fills it from AppColors.getDefaultColor, and the share
     * fallback text uses its label.
     */
    int themeIndex;
    /**
     * Chosen menu type (1 ringtone, 2 notification, 3 alarm) and playlist index, held across the
     * write-settings screen, the permission rationale and the permission request. -1 means nothing
     * is pending, and each way out of the flow sets both back to -1.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one showing
     * instead of queuing another toast.
     */
    private Toast statusToast;
    /**
     * Accent tints active controls and secondary tints mode icons that are off; both start at a
     * fixed value and are replaced by applyThemeColors.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBinding is set before each bindService call so onStart does not bind again while a
     * connection is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Feature switches set in the constructor. They decide which context menu entries are added
     * and whether the matching groups act in onContextItemSelected; shareAsAction also decides
     * whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareAsAction;
    /**
     * Blink phase: the next tick shows the elapsed time when true and hides it when false.
     */
    private boolean titleVisible;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; dialog
     * changes from task results are posted here.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer titleBlinker;
    private Runnable progressUpdater;

    static {
        Audio230340.firstRun = true;
        Audio230340.parentHelper = new AndromoActivity.ParentChecker();
    }

    public Audio230340() {
        this.themeIndex = -1;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.statusToast = null;
        this.accentColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = false;
        this.shareAsAction = false;
        this.titleVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        // Runs after every bind, including the one playTrack makes, and decides whether the
        // activity or the service supplies the playlist.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Gets the service object from the binder's serviceRef.
                Audio230340.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio230340.this.serviceBound = true;
                // Binding can finish after onStart's updateSeekBar found no service, so the bar is
                // refreshed here once the service is known.
                Audio230340.this.updateSeekBar();
                // A connection to paused playback shows the blinking time, as the Paused broadcast
                // would.
                if (Audio230340.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio230340.this.pauseTimeIndicator();
                }
                // Three cases: the service holds a non-empty list matching ours, and ours is
                // replaced by the service's instance so both share index and state; it holds a
                // non-empty list that does not match, and it is left playing that list; or it
                // holds none or an empty one, and it is given ours.
                if (Audio230340.this.playlist != null && Audio230340.this.audioService != null) {
                    final Playlist playlist = Audio230340.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio230340.this.playlist.matches(playlist)) {
                            Audio230340.this.playlist = playlist;
                            // Each setPlaylist call in this class is followed by startIndex 0;
                            // here autoplay is turned off as well.
                            Audio230340.this.audioService.startIndex = 0;
                            Audio230340.this.audioService.setAutoPlay(false);
                            // The adapter still holds the activity's old object, so it is pointed
                            // at the adopted one.
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio230340.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Audio230340.this.audioService.setPlaylist(Audio230340.this.playlist);
                        Audio230340.this.audioService.startIndex = 0;
                        Audio230340.this.audioService.setAutoPlay(false);
                    }
                    // autoPlayPending is set only on a fresh start. The first track starts once
                    // the service is bound, if it is stopped or paused on a different list, and
                    // only once.
                    if (Audio230340.this.autoPlayPending) {
                        final boolean matches = Audio230340.this.playlist.matches(Audio230340.this.audioService.getPlaylist());
                        if (Audio230340.this.audioService.isStopped() || (Audio230340.this.audioService.isPaused() && !matches)) {
                            Audio230340.this.playTrack(0);
                        }
                        Audio230340.this.autoPlayPending = false;
                    }
                }
                // Shuffle and repeat icons are redrawn from the saved modes once the service is
                // connected.
                Audio230340.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Audio230340.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // On each connection the cache service is asked to save its state under this
                // activity's own cache file name.
                Audio230340.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio230340.this.cacheServiceBound = true;
                Audio230340.this.cacheService.requestSave("Audio230340_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Clearing the flag lets the next onStart bind the cache service again.
                Audio230340.this.cacheServiceBound = false;
                Audio230340.this.pendingLoadTask = null;
            }
        };
        // Flips the elapsed-time text between VISIBLE and INVISIBLE on each tick.
        // INVISIBLE keeps its space, so the layout does not shift. pauseTimeIndicator starts the
        // timer and resetTimeIndicator stops it.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio230340.this.currentTimeView != null) {
                    final TextView timeView = Audio230340.this.currentTimeView;
                    int visibility;
                    if (Audio230340.this.titleVisible) {
                        visibility = 0;
                    } else {
                        visibility = 4;
                    }
                    timeView.setVisibility(visibility);
                    Audio230340.this.titleVisible = !Audio230340.this.titleVisible;
                }
            }
        });
        // Polls the service once a second while it plays. The runnable re-posts itself on the seek
        // bar only while isPlaying holds, so it ends by itself once playback stops or pauses.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio230340.this.audioService != null && Audio230340.this.seekBar != null) {
                    final int position = Audio230340.this.audioService.getPosition();
                    if (position != -1) {
                        // Position goes straight to the bar, whose maximum updateSeekBar sets from
                        // getDuration, so both are read in the same units.
                        Audio230340.this.seekBar.setProgress(position);
                        Audio230340.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio230340.this.seekBar.setProgress(position);
                        Audio230340.this.setCurrentTimeText("0:00");
                    }
                    if (Audio230340.this.audioService.isPlaying()) {
                        Audio230340.this.seekBar.postDelayed(Audio230340.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the text shared for a playlist item: the title followed by the non-empty ones of
     * artist, album and year in brackets, then the address when hasUrl holds, all inside the
     * listening_to string. For title "Song", empty artist, album "Hits" and year "99" it gives
     * "Song (Hits, 99)". Without a title the uri alone is used, and a null item gives an empty
     * argument.
     */
    private String describeTrack(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean n = artist != null && artist.length() > 0;
                final boolean n2 = album != null && album.length() > 0;
                final boolean n3 = year != null && year.length() > 0;
                // Brackets are added only when at least one of the three parts is present;
                // otherwise the bare title is used.
                if (n || n2 || n3) {
                    String s3 = title + " (";
                    if (n) {
                        s3 = s3 + artist;
                        if (n2) {
                            s3 = s3 + ", " + album;
                        }
                        if (n3) {
                            s3 = s3 + ", " + year;
                        }
                    } else if (n2) {
                        s3 = s3 + album;
                        if (n3) {
                            s3 += ", " + year;
                        }
                    } else if (n3) {
                        s3 = s3 + year;
                    }
                    title = s3 + ")";
                }
                // Shareable items also carry their address.
                s = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in listening_to, even when the description is empty.
        return this.getString(R.string.listening_to, s);
    }

    /**
     * n is the menu type (1, 2 or 3) and n2 the playlist index. With storage permission the type
     * is mapped to the sound type that startSetRingtoneService and getRingtoneTypeName expect and
     * the work starts at once; otherwise the permission is requested with n as the request code
     * and onRequestPermissionsResult finishes from the pending fields.
     */
    private void setTrackAs(final int n, final int n2) {
        // Stored first because both permission paths finish later from these fields.
        this.pendingRingtoneType = n;
        this.pendingTrackIndex = n2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier denial, the rationale dialog comes first. Its positive button
            // requests the permission. The negative button, any other button or a cancel
            // drops the pending choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio230340.this.pendingRingtoneType = -1;
                                Audio230340.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending menu type, matched by the cases
                                // of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio230340.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio230340.this.pendingRingtoneType);
                                return;
                            }
                            default: {
                                Audio230340.this.pendingRingtoneType = -1;
                                Audio230340.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio230340.this.pendingRingtoneType = -1;
                        Audio230340.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // With no rationale to show, the system permission dialog opens directly; the pending
            // values stay set for the result callback.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, n);
            return;
        }
        // Menu type 3 (alarm) becomes sound type 4 here; an unknown type starts nothing but still
        // clears the pending values.
        switch (n) {
            case 1: {
                this.startSetRingtoneService(n2, 1);
                break;
            }
            case 2: {
                this.startSetRingtoneService(n2, 2);
                break;
            }
            case 3: {
                this.startSetRingtoneService(n2, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list if it is no older than n milliseconds.
     * The answer arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which starts expandPlaylist. onCreate and onRestart pass 86400000 (24 hours); onCreate
     * passes 0 while track info is being restored.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.action.LOAD", null, this, Audio230340_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230340_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    // Fills the track info dialog fields from the item and its stream metadata.
    private void fillTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        String s;
        // TrackInfo2.empty() is compared by identity and counts as no metadata. With metadata, the
        // title becomes the item title, two line separators and the song title. For example,
        // "Radio" and "Tune" give "Radio", a blank line, then "Tune".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            // Platform line separator, used both inside the title and between the metadata lines.
            final String property = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + property + property + trackInfo.getSongTitle() : item.title;
            // The shoutcast section lists the online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate, one per line.
            s = new StringBuilder()
                    .append(this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(property)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(property)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(property)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(property)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            // Without metadata the shoutcast text stays empty, so onPrepareDialog hides that
            // section.
            this.trackInfoTitle = item.title;
            s = "";
        }
        this.trackInfoShoutcast = s;
        // Artist, album and year are emptied on every fill, so their sections of dialog 2 are
        // hidden after fresh info.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // A null or empty description also hides its section.
        this.trackInfoDescription = item.description;
    }

    /**
     * Result callback of every info task. It clears the task and pending item at once, then on the
     * handler replaces progress dialog 3 with track info dialog 2. removeDialog discards dialog 3,
     * so it is not restored with the activity later.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio230340.this.removeDialog(3);
                    Audio230340.this.fillTrackInfo(item, trackInfo);
                    // New info starts at the top of the text.
                    Audio230340.this.trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    Audio230340.this.showingTrackInfo = true;
                    Audio230340.this.showDialog(2);
                    Audio230340.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument; a
     * cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Applies the mode to the activity list and the service's list, redraws the icon, stores the
     * mode name under PLAYLIST_MODE and shows s when it is not empty. The service list is shuffled
     * only when it does not already have the activity list's order, so a list in the new shuffled
     * order is not shuffled a second time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears and
                // before the next getSavedShuffleMode.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL resets the
     * drawable and tints it with the secondary color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity list, redraws the icon and stores the name
     * under REPEAT_MODE; getSavedRepeatMode reads it back for the button cycle and the menu check
     * marks.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
     * and differ only in tint, secondary for OFF and accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when the cache service is bound and its file path for the non-empty uri exists on
     * disk; with no cache service every item counts as not cached.
     */
    private boolean isCached(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * A null uri counts as not new; any other uri is new unless it equals lastBadHtml, so with
     * lastBadHtml null every non-null uri is new.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. It stores the choice and asks the user; OK
     * opens the system write-settings screen with request code 50, and onActivityResult resumes
     * through setTrackAs if the permission was granted there. Cancel or any other button drops the
     * choice.
     */
    private void requestWriteSettingsPermission(final int pendingRingtoneType, final int pendingTrackIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio230340.this.pendingRingtoneType = -1;
                        Audio230340.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri opens the settings screen for this app only.
                        intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        Audio230340.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio230340.this.pendingRingtoneType = -1;
                        Audio230340.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio230340.this.pendingRingtoneType = -1;
                Audio230340.this.pendingTrackIndex = -1;
            }
        });
    }

    // Copies the service's current position into the loaded playlist and hands it to the service.
    private void syncServicePlaylist(final Playlist playlist) {
        // Does nothing without a service or a list. When the service holds a list that is neither
        // equal to the activity list nor matching the new one, it returns early and the service
        // keeps its own list.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service list already equals the activity list, the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // Prefers the service list's own index, but only while it still points at the
                    // item the service is playing. Otherwise the item is searched in the new list
                    // with indexOf, then by uri; a service on index 3 whose current item sits at
                    // index 5 of the new list makes 5 current.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // Whenever the service had a list, its playback state is copied into the new one.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no list, so the service then gets the new one.
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(s);
                this.statusToast.show();
            }
        }
    }

    /**
     * n is the accent to use, or -1 to take it from the text color of the toolbar theme; if that
     * theme attribute is missing, the accent keeps its previous value. The secondary color is the
     * toolbar theme's inactive color for that accent, or the accent itself without the theme. All
     * player controls are then tinted, mode icons with the secondary color until updateShuffleIcon
     * or updateRepeatIcon recolors them.
     */
    private void applyThemeColors(int n) {
        if (n == -1) {
            final int resolveAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                n = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveAttr));
                this.accentColor = n;
            }
        } else {
            this.accentColor = n;
        }
        this.secondaryColor = this.accentColor;
        final int resolveAttr2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolveAttr2 != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resolveAttr2), this.accentColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }

    /**
     * n is the playlist index and n2 the sound type, 1, 2 or 4. It refuses with a toast when
     * external storage is not mounted, when there is no list or item, when the item is a live
     * stream, or when a ringtone is asked for on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the list's folder and the type.
     */
    private void startSetRingtoneService(final int n, final int n2) {
        // getRingtoneTypeName builds this message too, so n2 must already be a valid sound type
        // even on this early exit.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem trackAt;
            if (this.playlist.isValidIndex(n)) {
                trackAt = this.playlist.getItem(n);
            } else {
                trackAt = null;
            }
            if (trackAt != null) {
                if (trackAt.type.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(n2)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && n2 == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", trackAt);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", n2);
                this.startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }

    /**
     * Makes n current in the activity list, then, if the adapter has an item there and the service
     * exists, hands the list to the service and sends its play action with TRACK_INDEX n. Without
     * a service nothing plays, though the current index has already moved.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        // Adapter positions and playlist indexes are treated as the same numbers.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(n);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Forgetting the title view makes the next updateSeekBar look it up again and write
            // the new now-playing text, since it sets the title only while this field is null.
            this.trackTitleView = null;
            // This bind uses the play intent, and serviceBinding keeps onStart from issuing a
            // second bind.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Already bound: the bar is refreshed now, whereas after a new bind
                // onServiceConnected does it.
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the sound types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else, including menu type 3, so callers pass the converted value.
     */
    private String getRingtoneTypeName(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 4: {
                n2 = R.string.alarm_sound;
                return this.getString(n2);
            }
            case 2: {
                n2 = R.string.notification_sound;
                return this.getString(n2);
            }
            case 1: {
                n2 = R.string.ringtone;
                return this.getString(n2);
            }
        }
    }

    /**
     * The title is recorded as statusText before the view is touched, so the saved state keeps it
     * even when no view exists.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts a fresh expansion: an empty list carrying the fixed id, the saved modes and this
     * class name becomes the manager's current playlist, and the EXPAND intent names the four
     * resource arrays to read and asks for the result to be saved to the JSON file. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio230340_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio230340/playlist_712534_617121_230340";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getSavedShuffleMode();
        playlistExpander.repeatMode = this.getSavedRepeatMode();
        playlistExpander.className = this.getClass().getName();
        // Published before startService; the receivers later read the finished list back through
        // getCurrentPlaylist.
        Audio230340_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230340_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230340_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230340_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230340_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230340_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use with the row layout and
     * this activity as click and context-menu listener, then scrolls to the position
     * savePlaybackState stored. It also consumes autoPlayPending with the same check
     * onServiceConnected makes, so whichever of the two first has both list and service starts
     * track 0.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio230340));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
            final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                this.playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preference file for shuffle and repeat mode. List position and playback state go to
     * getPreferences(Context.MODE_PRIVATE), the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name back, with OFF for a missing key; Enum.valueOf throws
     * IllegalArgumentException for a name that is not a constant. The fallbacks to the list, the
     * service and OFF run only when the preference file is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup for the shuffle mode under PLAYLIST_MODE, with SEQUENTIAL for a missing key and
     * the same fallbacks when the preference file is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves only when the layout manager exists. listIndex is the first fully visible row, 0 when
     * none is fully visible, for example in an empty list; refreshList scrolls back to it. The
     * list's playback state name and current index are stored alongside.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches the activity's; this test gates player broadcasts,
     * seeking, prev and next, and the pause button.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The blink may have left the time invisible, so it is made visible again after the timer
     * stops.
     */
    private void resetTimeIndicator() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE hides the
     * ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not built yet; start once it is.
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    /**
     * Used on Stopped: progress 0 and 0:00, with the bar looked up first if it is not cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Also clears startProgressWhenReady so a menu built later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Always looks the bar up again because onStop drops it. Only while the service plays this
     * activity's list is the bar enabled and, if the player is prepared, given its max, progress
     * and both times from the service, with progress updates started while playing; an unprepared
     * player shows 0. Otherwise the bar is disabled and the times are left as they were.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String s;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        s = "0:00";
                    }
                    this.setCurrentTimeText(s);
                    final int duration = this.audioService.getDuration();
                    String s2;
                    if (duration != -1) {
                        s2 = TimeFormatter.format(duration);
                    } else {
                        s2 = "0:00";
                    }
                    this.setTotalTimeText(s2);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only user drags seek, and only while this
                // list is playing, but the time text follows any user drag once the service
                // exists.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean fromUser) {
                        if (fromUser && Audio230340.this.audioService != null) {
                            if (Audio230340.this.isPlayingCurrentPlaylist()) {
                                Audio230340.this.audioService.seekTo(n);
                            }
                            Audio230340.this.setCurrentTimeText(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // Play and pause buttons follow isPlaying once the bar is enabled.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes the activity list as the manager's current playlist and asks the manager to write
     * the JSON file; the PLAYLIST_SAVED broadcast that follows changes nothing here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.action.SAVE", null, this, Audio230340_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230340_playlist.json");
        Audio230340_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void pauseTimeIndicator() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getSavedShuffleMode());
        this.updateRepeatIcon(this.getSavedRepeatMode());
    }

    /**
     * Pause is shown only when b is true and the service plays this activity's list; otherwise
     * play is shown.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean playing = b && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row plays at
     * once.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the playlist index and group ids the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected switches on the group and uses the id
     * as the index. An invalid index adds nothing.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem trackAt = this.playlist.getItem(n);
        if (trackAt != null) {
            contextMenu.setHeaderTitle(trackAt.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony, the same test
        // startSetRingtoneService applies.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio230340_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio230340.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is not used; the
     * permission is checked again, and when granted the pending choice continues into setTrackAs
     * and its storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setTrackAs(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player bar buttons by view id.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity list to the service and plays its current index, whatever
            // list the service held before.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                } else {
                    // With no list, track 0 is requested.
                    currentIndex = 0;
                }
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        // Prev and next go to the service when it plays this list; otherwise only the activity
        // list's current index moves and the rows are redrawn, with nothing played.
        if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Shuffle toggles by the saved mode rather than the list's, the same source
        // onPrepareOptionsMenu uses, so the button and the menu agree.
        if (id == R.id.indicator_shuffle) {
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode savedRepeatMode = this.getSavedRepeatMode();
            switch (savedRepeatMode) {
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
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Dispatches by group id with the item id as playlist index. Groups 1 to 4 and 6 come from
     * onCreateContextMenu; groups 11 to 19 are cache and playback actions. Each of these groups
     * returns true, while an unknown group or an id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info: the item is stored and progress dialog 3 is shown; onPrepareDialog for dialog 3
        // picks the item up and starts the fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem trackAt = this.playlist.getItem(itemId);
                if (trackAt != null) {
                    trackAt.type.isLive();
                    this.pendingTrackItem = trackAt;
                    this.showDialog(3);
                }
            }
            return true;
        }
        groups:
        switch (groupId) {
            // Sound groups: without WRITE_SETTINGS the choice goes through the settings screen
            // first; with it, setTrackAs checks the storage permission next.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAs(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAs(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setTrackAs(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // Share sends describeTrack's text as plain text, with a listening_to fallback naming
            // the theme label when that text is empty.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent4 = null;
                    if (this.playlist != null) {
                        final AudioItem trackAt6 = this.playlist.getItem(itemId);
                        if (trackAt6 != null) {
                            final String s = this.describeTrack(trackAt6);
                            final String text = s.length() == 0
                                    ? this.getString(R.string.listening_to, AppColors.getLabel(this, this.themeIndex))
                                    : s;
                            intent4 = new Intent("android.intent.action.SEND");
                            intent4.setType("text/plain");
                            intent4.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent4 != null) {
                        this.startActivity(intent4);
                        return true;
                    }
                }
                break;
            }
            default: {
                switch (groupId) {
                    // Downloads 11 and 12 apply only to cacheable, non-live items. Both use the
                    // bound cache service when there is one and otherwise start AudioCacheService
                    // with a DOWNLOAD intent; they differ in the last download argument and the
                    // AUTOPLAY extra, true for 11 and false for 12.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem trackAt5 = this.playlist.getItem(itemId);
                            if (trackAt5 != null && trackAt5.isCacheable() && !trackAt5.type.isLive()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(trackAt5.uri, false, true);
                                    // An unlabeled break here leaves only the inner switch and
                                    // reaches the analytics calls below, while break groups skips
                                    // them.
                                    break;
                                }
                                final Intent intent3 = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", trackAt5.uri);
                                intent3.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                                this.startService(intent3);
                                break;
                            }
                        }
                        break groups;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem trackAt3 = this.playlist.getItem(itemId);
                            if (trackAt3 != null && trackAt3.isCacheable() && !trackAt3.type.isLive()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(trackAt3.uri, false, false);
                                    return true;
                                }
                                final Intent intent2 = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", trackAt3.uri);
                                intent2.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                                this.startService(intent2);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem trackAt4 = this.playlist.getItem(itemId);
                            if (trackAt4 != null) {
                                this.cacheService.cancelDownload(trackAt4.uri);
                                return true;
                            }
                        }
                        break groups;
                    }
                    // Groups 14 and 15 both play the chosen track.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        break;
                    }
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service is playing.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break groups;
                    }
                    // Restart: on the current track of the playing list it seeks to 0; in either
                    // case a bound cache service sets the item's version to 0, then the rows are
                    // redrawn. Without a cache service and off the current track, nothing changes.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemVersion(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemVersion(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    }
                    // Delete uses the bound cache service or, without it, a DELETE intent to
                    // AudioCacheService.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem trackAt2 = this.playlist.getItem(itemId);
                            if (trackAt2 != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(trackAt2.uri);
                                    return true;
                                }
                                final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", trackAt2.uri);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break groups;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio230340_activity_title);
        // Player controls come from a ViewStub; if inflation returns nothing the stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id of its own root view.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every bar button routes to onClick.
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
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeIndex is still -1 here on a normal start, so the default color index is taken.
        if (this.themeIndex == -1) {
            this.themeIndex = AppColors.getDefaultColor(this);
        }
        boolean trackInfoPending;
        // Restores the dialog texts, flags and title. A restored pendingTrackItem marks track info
        // as pending even when the dialog flag was false.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Restored instances leave autoPlayPending false, so a rotation does not restart track 0.
        this.autoPlayPending = bundle == null;
        // With no manager load running, the list is either requested from the manager (expandable)
        // or built from the resource arrays at once. With one running, the activity waits for its
        // broadcast; on a fresh start it only recomputes expandability, and shows progress if the
        // manager is expanding.
        if (!Audio230340_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230340_track_types, R.array.Audio230340_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age 86400000 ms (24 hours), or 0 while track info is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio230340/playlist_712534_617121_230340";
                final Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio230340_track_files, R.array.Audio230340_track_titles, R.array.Audio230340_track_descriptions, R.array.Audio230340_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getSavedShuffleMode();
                withResources.repeatMode = this.getSavedRepeatMode();
                withResources.className = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        } else {
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230340_track_types, R.array.Audio230340_track_files);
            }
            if (Audio230340_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Current display rotation is recorded for lastRotation.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a color.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info view, 3 the progress shown while info loads. Their
     * content is filled in onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio230340.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio230340.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling progress cancels the fetch and removes the dialog so it is not
                // restored.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio230340.this.trackInfoTask != null) {
                            Audio230340.this.trackInfoTask.cancel(true);
                            Audio230340.this.trackInfoTask = null;
                            Audio230340.this.pendingTrackItem = null;
                            Audio230340.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareAsAction pins the share item to the bar; otherwise the
        // item is removed.
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for manager lists, and a progress request made before the menu
        // existed starts now.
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
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer and any running fetch and drops the service reference when the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.titleBlinker.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            // Goto current track only shows the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            // Refresh stores the list position first so refreshList can scroll back to it after
            // expansion.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            // Repeat menu items need a list; without one they are passed to super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            // Share uses the service's now-playing text and address when the player is prepared,
            // skipping the no_track text; otherwise describeTrack of the list's current item; and
            // when both give nothing, a fallback naming the theme label.
            case R.id.share: {
                String s2 = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        s2 = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (s2.length() > 0) {
                            s2 = s2 + " ";
                        }
                        s2 = s2 + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s2 = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String string3 = s2.length() == 0
                        ? this.getString(R.string.listening_to, AppColors.getLabel(this, this.themeIndex))
                        : s2;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string3);
                this.startActivity(intent);
                b = true;
                break;
            }
            // Shuffle items return false after the change, so super also receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Saves list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown. A section with
        // empty text has its heading, divider and text set to GONE.
        if (n == 2) {
            // Filled only while showingTrackInfo is true and the view has been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows track_has_no_title.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position saved with the instance state.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio230340.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        } else if (n == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem: live items read stream metadata
            // unless their uri equals lastBadHtml, asset items are opened from the app's assets,
            // and other items are read by uri as files. Each task reports through a listener to
            // showTrackInfo.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLive()) {
                    if (this.isNewHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo2 trackInfo) {
                                Audio230340.this.showTrackInfo(pendingTrackItem, trackInfo);
                            }
                        });
                        this.trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] { pendingTrackItem.uri });
                        return;
                    }
                    // A live item whose uri equals lastBadHtml shows dialog 2 at once with no
                    // metadata instead of fetching.
                    this.showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo2 trackInfo) {
                        Audio230340.this.showTrackInfo(pendingTrackItem, trackInfo);
                    }
                };
                if (pendingTrackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = pendingTrackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path is "folder/uri" when the list has a non-empty folder, else
                        // the uri alone; folder "tones" and uri "a.mp3" give "tones/a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio230340.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                final FileInfoTask fileInfoTask = new FileInfoTask(trackInfoListener);
                this.trackInfoTask = fileInfoTask;
                fileInfoTask.execute(new String[] { pendingTrackItem.uri });
                return;
            }
            // With no pending item the progress dialog is removed the same way.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio230340.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes, so the menu shows
     * the same state as the icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.getSavedRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types set by setTrackAs; a grant (result 0, PERMISSION_GRANTED)
     * starts the ringtone service with the converted type 1, 2 or 4 and the pending index. Pending
     * values are cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.startSetRingtoneService(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return from the background, manager lists refresh the ad and let the manager's last
     * status pick the next step: a new expansion after EXPANDED, or a load with a 24-hour max age
     * after SAVED. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus readStatus = Audio230340_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending item, the bad stream address, the dialog texts
     * and scroll, the status text and the refresh flags. The scroll is stored only while dialog 2
     * shows, so otherwise onCreate reads its default 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with its START action unless already bound or binding, binds the cache
     * service, registers the three receivers for DEFAULT-category broadcasts and refreshes the bar
     * from any service already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // PLAYER_TYPE 0 is the same value the play button sends.
            final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter2 = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter3 = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Undoes onStart: expandable lists are saved first unless the manager is already saving, then
     * the sync task is cancelled, both services unbound and the receivers unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio230340_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The dropped views are looked up again later; a null trackTitleView also lets
        // updateSeekBar set the title after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * n is the bar background, used only when not -1; n2 becomes the accent, with -1 meaning take
     * it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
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

    /**
     * Background pass over the playlist that reads and updates cache states; its activity field
     * must be set before execute, and onPostExecute redraws the rows when the pass reports a
     * change.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio230340 activity;

        // Brings the cache states of the playlist's items in line with the player.
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // removeStale is the cache setting and downloadQueued the auto-download setting. A
                // flagged item keeps its flag only when the cache is enabled and its file exists.
                final boolean removeStale = CachePreferences.isCacheEnabled();
                final boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item so no row counts as current.
                    final AudioItem currentItem = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    // Cancellation is checked once per item, so the pass stops at the next item.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem trackAt = this.activity.playlist.getItem(i);
                        if (trackAt != null) {
                            final String uri = trackAt.uri;
                            final boolean isCurrent = trackAt.matches(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem item = this.activity.cacheService.getItem(uri);
                                if (item.flagged && !(removeStale && this.activity.isCached(uri))) {
                                    this.activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // QUEUED items are downloaded when auto-download is on; PLAYING or
                                // STREAMING items that are not the current track of the playing
                                // list are set to STOPPED.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (trackAt.isCacheable() && !trackAt.type.isLive()) {
                                        this.activity.cacheService.download(trackAt.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other player state the
                            // item is left as it is.
                            if (matches && isCurrent) {
                                final CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag pass runs.
                    final int size2 = this.activity.playlist.size();
                    for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem trackAt2 = this.activity.playlist.getItem(j);
                        if (trackAt2 != null) {
                            final String uri2 = trackAt2.uri;
                            if (this.activity.cacheService.contains(uri2)
                                    && this.activity.cacheService.getItem(uri2).flagged
                                    && !(removeStale && this.activity.isCached(uri2))) {
                                this.activity.cacheService.setFlag(uri2, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            // Rows are redrawn only for an uncancelled pass that changed something.
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the player bar from the service's broadcasts. Everything is ignored while there is
     * no service or it plays another list, so that playback does not move this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio230340.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing state extra or a name not in PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the time, so the bar looks
                    // active before audio starts.
                    case Preparing: {
                        if (Audio230340.this.audioService != null) {
                            Audio230340.this.setTrackTitle(Audio230340.this.audioService.getNowPlayingText());
                        }
                        Audio230340.this.updatePlayPauseButtons(true);
                        Audio230340.this.resetTimeIndicator();
                        if (Audio230340.this.seekBar != null) {
                            Audio230340.this.seekBar.setProgress(0);
                        }
                        Audio230340.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and blanks the title unless it already shows
                    // no_track.
                    case Stopped: {
                        Audio230340.this.resetSeekBar();
                        Audio230340.this.updatePlayPauseButtons(false);
                        Audio230340.this.resetTimeIndicator();
                        if (Audio230340.this.statusText != null && !Audio230340.this.statusText.equals(Audio230340.this.getString(R.string.no_track))) {
                            Audio230340.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing calls updateSeekBar, which restarts the once-a-second progress
                    // updates.
                    case Playing: {
                        Audio230340.this.updateSeekBar();
                        Audio230340.this.updatePlayPauseButtons(true);
                        Audio230340.this.resetTimeIndicator();
                        break;
                    }
                    // Paused starts the blinking elapsed time.
                    case Paused: {
                        Audio230340.this.updatePlayPauseButtons(false);
                        Audio230340.this.pauseTimeIndicator();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change.
                final RecyclerView.Adapter adapter = Audio230340.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if (Audio230340.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    Audio230340.this.seekBar.setProgress(intExtra);
                    Audio230340.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track; non-empty text arriving while the service
                // is stopped is blanked unless the title shows no_track.
                String string = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                if (string != null && string.length() != 0) {
                    if (Audio230340.this.audioService != null
                            && Audio230340.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio230340.this.statusText != null
                            && !Audio230340.this.statusText.equals(Audio230340.this.getString(R.string.no_track))) {
                        string = "";
                    }
                } else {
                    string = Audio230340.this.getString(R.string.no_track);
                }
                Audio230340.this.setTrackTitle(string);
            } else if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is received without effect; ERROR shows its message as the title
                // when one is given.
                final String stringExtra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio230340.this.setTrackTitle(stringExtra);
                }
            }
        }
    }

    /**
     * Installs lists the manager has finished. LOADED and EXPANDED both take the manager's current
     * playlist, apply the saved modes, sync it with the service, redraw rows and icons, and give
     * the service the new list when it had none or played the old one; LOADED also saves it and
     * refreshes the bar, EXPANDED stops the refresh animation. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service exists and has
                // no list or one matching the old activity list. A service playing a different
                // list gives false and keeps that list.
                final boolean b = !(Audio230340.this.audioService == null
                        || (Audio230340.this.audioService.getPlaylist() != null && !Audio230340.this.audioService.getPlaylist().matches(Audio230340.this.playlist)));
                final Playlist.RepeatMode savedRepeatMode = Audio230340.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio230340.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio230340_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio230340.this.playlist = currentPlaylist;
                    Audio230340.this.playlist.repeatMode = savedRepeatMode;
                    Audio230340.this.playlist.shuffleMode = savedShuffleMode;
                    Audio230340.this.syncServicePlaylist(Audio230340.this.playlist);
                    Audio230340.this.refreshList();
                    Audio230340.this.updateModeIcons();
                    // The loaded list is written back to the JSON file.
                    Audio230340.this.savePlaylist();
                    if (b) {
                        Audio230340.this.audioService.setPlaylist(Audio230340.this.playlist);
                        Audio230340.this.audioService.startIndex = 0;
                    }
                    Audio230340.this.updateSeekBar();
                    if (Audio230340.this.audioService != null && Audio230340.this.isPlayingCurrentPlaylist()
                            && Audio230340.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio230340.this.pauseTimeIndicator();
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio230340.this.expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean b2 = !(Audio230340.this.audioService == null
                        || (Audio230340.this.audioService.getPlaylist() != null && !Audio230340.this.audioService.getPlaylist().matches(Audio230340.this.playlist)));
                final Playlist.RepeatMode savedRepeatMode2 = Audio230340.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode2 = Audio230340.this.getSavedShuffleMode();
                final Playlist currentPlaylist2 = Audio230340_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio230340.this.playlist = currentPlaylist2;
                    Audio230340.this.playlist.repeatMode = savedRepeatMode2;
                    Audio230340.this.playlist.shuffleMode = savedShuffleMode2;
                    Audio230340.this.syncServicePlaylist(Audio230340.this.playlist);
                    Audio230340.this.refreshList();
                    Audio230340.this.updateModeIcons();
                    if (b2) {
                        Audio230340.this.audioService.setPlaylist(Audio230340.this.playlist);
                        Audio230340.this.audioService.startIndex = 0;
                    }
                }
                Audio230340.this.stopRefreshAnimation();
            } else if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230340.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the refresh animation; loading and
                // saving errors are ignored, and PlaylistStatus.valueOf throws for an unknown
                // status.
                final String stringExtra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio230340.this.stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
