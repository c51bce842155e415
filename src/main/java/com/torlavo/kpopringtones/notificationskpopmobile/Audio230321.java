/*
 * Shows a fixed audio playlist as a RecyclerView list under a strip of play, pause, previous,
 * next, shuffle, repeat and seek-bar controls, and lets the user set a track as ringtone,
 * notification or alarm sound, share it, or view its track info. Playback runs in AudioService and
 * per-track cache state in AudioCacheService. onStart binds both services and registers three
 * broadcast receivers, and onStop undoes each of these, so audioService, cacheService and
 * currentPlaylist are shared between the UI, the service connections and the receivers. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio230321_PlaylistManager through intents whose results come
 * back as broadcasts to PlaylistManagerReceiver. Playback changes flow back through
 * AudioServiceReceiver and a one-second progress runnable, while track info is fetched by a task
 * started from onPrepareDialog and shown through the handler in a second dialog.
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
 * The activity is the click listener for the control buttons wired in onCreate, and setupList
 * passes it as the first three arguments of the PlaylistAdapter constructor, which is how row taps
 * reach onItemClick and row context menus reach onCreateContextMenu.
 */
public class Audio230321
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; it is created once in the static initialiser and
     * used by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Connection to AudioService. Its onServiceConnected is where the activity's playlist is first
     * reconciled with whatever the service already holds.
     */
    private ServiceConnection audioConnection;
    /**
     * Filled in asynchronously when the binding completes and cleared in onDestroy, so most
     * methods null-check it before use.
     */
    private AudioService audioService;
    private ServiceConnection cacheConnection;
    /**
     * Set by cacheConnection when the cache binding completes; CacheSyncTask, isCacheFileReady and
     * the download, cancel and delete menu actions read it.
     */
    private AudioCacheService cacheService;
    /**
     * Keeps bindService and unbindService for the cache connection paired: onStart binds only
     * while it is false and onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    /**
     * Last text passed to setTrackTitle. It survives recreation as StatusText, and
     * AudioServiceReceiver compares it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop, so a sync pass stops checking items once the cache binding
     * it reads is being released.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides whether onRestart reloads the playlist and whether onStop saves the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start. It makes the first of onServiceConnected and setupList that
     * finds both a playlist and a bound service play track 0, and is then cleared.
     */
    private boolean initialLoad;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * True means a refresh spinner was requested while the refresh menu item did not exist yet.
     * onCreateOptionsMenu replays the request once it finds the item, and the flag is saved as
     * StartProgressWhenActionReady across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * The playlist this activity lists. The service may hold this very instance, after
     * onServiceConnected adopted it or playTrack pushed it, or a different playlist, which is what
     * isPlayingThisPlaylist tells apart.
     */
    private Playlist currentPlaylist;
    private LoadTask loadTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * -1 in both fields marks no request in progress. Codes 1, 2 and 3 mean ringtone, notification
     * and alarm, and the item id is the playlist index; the pair carries the choice across the
     * permission dialogs and the settings screen, and every exit path resets both to -1.
     */
    private int pendingRequestCode;
    private int pendingItemId;
    /**
     * Refreshed in each onStart from PodcastPreferences.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tints for the control strip; applyColors may replace both from the toolbar theme or from the
     * toolbar swatch colour.
     */
    private int activeColor;
    private int inactiveColor;
    private int toolbarColor;
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Phase of the blinking time label; each BlinkTimer tick applies it to the view and then flips
     * it.
     */
    private boolean blinkVisible;
    private BlinkTimer blinkTimer;
    /**
     * Created in the constructor; the fetch callbacks post through it so removeDialog, showDialog
     * and Toast calls run on its thread whichever thread calls the listener.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation;
    /**
     * Self-rescheduling runnable that moves the seek bar and current-time label while the service
     * plays.
     */
    private Runnable progressUpdater;
    
    static {
        Audio230321.parentChecker = new AndromoActivity.ParentChecker();
    }
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no accent chosen; onCreate replaces it with AppColors.getDefaultColor, and both
     * share paths use it through AppColors.getLabel when there is no track text.
     */
    int accentColor;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; set to 0 for each new fetch, saved as
     * TrackInfoScrollY and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog sections. setTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while progress dialog 3 is up. It is saved as
     * GettingTrackInfo, and a restored non-null value makes onCreate request the playlist load
     * with max age 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is up; its OK button and cancel listener clear it, and onPrepareDialog
     * fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * isNewBadHtml compares a live stream URI against it, and a URI equal to it skips the metadata
     * query. Saved as LastBad7Html and restored in onCreate.
     */
    volatile String lastBadHtml;
    
    /**
     * Builds the two service connections, the blink and progress runnables and the handler. No
     * views exist yet, so every method that touches a view looks it up lazily later.
     */
    public Audio230321() {
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder must be a ServiceBinder; serviceRef.get() gives the service object
                // that every later playback call goes through.
                Audio230321.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio230321.this.serviceBound = true;
                // Refreshing the seek bar first lets the strip show the service's position and
                // duration as soon as the binding completes, before any broadcast arrives.
                Audio230321.this.updateSeekBar();
                // A service that is already paused when the binding completes gets the blinking
                // time label straight away.
                if (Audio230321.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio230321.this.startBlinking();
                }
                if (Audio230321.this.currentPlaylist != null && Audio230321.this.audioService != null) {
                    final Playlist playlist = Audio230321.this.audioService.getPlaylist();
                    // When the service already holds a non-empty playlist that matches this one,
                    // the activity adopts the service's instance so the list shows the service's
                    // current index and state, and the adapter is pointed at it. A non-matching
                    // playlist is left alone, because the service holds a different list.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio230321.this.currentPlaylist.matches(playlist)) {
                            Audio230321.this.currentPlaylist = playlist;
                            Audio230321.this.audioService.startIndex = 0;
                            Audio230321.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio230321.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        // With no playlist or an empty one in the service, this activity's
                        // playlist is handed over with start index 0 and auto-play off, so binding
                        // by itself does not start playback.
                        Audio230321.this.audioService.setPlaylist(Audio230321.this.currentPlaylist);
                        Audio230321.this.audioService.startIndex = 0;
                        Audio230321.this.audioService.setAutoPlay(false);
                    }
                    // On a fresh start, track 0 plays when the service is stopped or is paused on
                    // a different playlist; a service paused on this same playlist stays paused.
                    // Clearing initialLoad afterwards keeps later rebinding from restarting
                    // playback, and setupList makes the same check because the playlist may arrive
                    // after the binding.
                    if (Audio230321.this.initialLoad) {
                        final boolean samePlaylist = Audio230321.this.currentPlaylist.matches(Audio230321.this.audioService.getPlaylist());
                        if (Audio230321.this.audioService.isStopped() || (Audio230321.this.audioService.isPaused() && !samePlaylist)) {
                            Audio230321.this.playTrack(0);
                        }
                        Audio230321.this.initialLoad = false;
                    }
                }
                // Shuffle and repeat icons are redrawn from the stored preferences each time the
                // binding completes.
                Audio230321.this.refreshIndicators();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Called when the connection to the running service is lost; only serviceBound is
                // cleared here, and audioService keeps its last value.
                Audio230321.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Same binder-to-service pattern as the audio connection.
                Audio230321.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio230321.this.cacheBound = true;
                // The per-activity file name Audio230321_cache.dat goes to requestSave as soon as
                // the cache service can be reached.
                Audio230321.this.cacheService.requestSave("Audio230321_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio230321.this.cacheBound = false;
                // Losing the cache binding also drops loadTask.
                Audio230321.this.loadTask = null;
            }
        };
        // -1 in both means no ringtone request is pending.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        // These switches decide which entries onCreateContextMenu adds and whether
        // onContextItemSelected acts on them. With shareEnabled false the share entry is neither
        // shown nor handled, and with showShareAction false onCreateOptionsMenu removes the share
        // menu item.
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = false;
        this.showShareAction = false;
        this.blinkVisible = false;
        // toggles the current time label while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick shows or hides the label according to blinkVisible and then flips it,
                // so two ticks make one on-off cycle. The view may still be null because
                // setCurrentTime finds it lazily; startBlinking and stopBlinking start and stop
                // the timer.
                if (Audio230321.this.currentTimeView != null) {
                    final TextView view = Audio230321.this.currentTimeView;
                    int n;
                    if (Audio230321.this.blinkVisible) {
                        n = View.VISIBLE;
                    }
                    else {
                        n = View.INVISIBLE;
                    }
                    // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
                    view.setVisibility(n);
                    Audio230321.this.blinkVisible = !Audio230321.this.blinkVisible;
                }
            }
        });
        // The no-argument Handler binds to the looper of the thread that constructs the activity.
        this.handler = new Handler();
        this.displayRotation = -1;
        // Reposts itself every 1000 ms only while isPlaying is true, so pausing or stopping ends
        // the chain and updateSeekBar starts it again; ten seconds of playback give about ten
        // updates of the bar and label.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio230321.this.audioService != null && Audio230321.this.seekBar != null) {
                    final int position = Audio230321.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        Audio230321.this.seekBar.setProgress(position);
                        Audio230321.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio230321.this.seekBar.setProgress(position);
                        Audio230321.this.setCurrentTime("0:00");
                    }
                    // The check runs after the update, so the last position before a pause is
                    // still drawn once.
                    if (Audio230321.this.audioService.isPlaying()) {
                        Audio230321.this.seekBar.postDelayed(Audio230321.this.progressUpdater, 1000L);
                    }
                }
            }
        };
        this.accentColor = -1;
    }
    
    /**
     * Builds share text for one item inside the listening_to string. With a title it gives the
     * title followed by whichever of artist, album and year are non-empty, comma-separated in that
     * order in parentheses, for example "Song (Artist, 2010)" when the album is empty, and just
     * "Song" when all three are empty; when hasUrl is true the uri follows after a space. Without
     * a title the bare uri is used, and a null item or a missing title and uri leave the inner
     * text empty.
     */
    private String getListeningText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean b = artist != null && artist.length() > 0;
                final boolean b2 = album != null && album.length() > 0;
                final boolean b3 = year != null && year.length() > 0;
                String s = title;
                if (b || b2 || b3) {
                    String s2 = title + " (";
                    if (b) {
                        s2 += artist;
                        if (b2) {
                            s2 = s2 + ", " + album;
                        }
                        if (b3) {
                            s2 = s2 + ", " + year;
                        }
                    }
                    else if (b2) {
                        s2 += album;
                        if (b3) {
                            s2 = s2 + ", " + year;
                        }
                    }
                    else if (b3) {
                        s2 += year;
                    }
                    s = s2 + ")";
                }
                if (audioItem.hasUrl()) {
                    String s3 = s;
                    if (s.length() > 0) {
                        s3 = s + " ";
                    }
                    s = s3 + audioItem.uri;
                }
                text = s;
            }
            else {
                final String uri = audioItem.uri;
                if (uri != null) {
                    text = uri;
                    if (uri.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return this.getString(R.string.listening_to, new Object[] { text });
    }
    
    /**
     * Second step of the set-as flow, after system-settings write access is confirmed. Request
     * codes 1, 2 and 3 double as permission request codes, so onRequestPermissionsResult maps them
     * to ringtone types the same way as the granted branch here.
     */
    private void setAsWithPermission(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // This branch runs when write access is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that the user declined earlier, a confirm dialog explains
            // the need first and its OK makes the system request; otherwise the system request is
            // made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // Only the positive button goes on to the system permission request. Every
                            // other outcome drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio230321.this.pendingRequestCode = -1;
                                Audio230321.this.pendingItemId = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field at click time; it still
                                // holds the value stored on entry unless another request replaced
                                // it.
                                ActivityCompat.requestPermissions(Audio230321.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio230321.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio230321.this.pendingRequestCode = -1;
                                Audio230321.this.pendingItemId = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio230321.this.pendingRequestCode = -1;
                        Audio230321.this.pendingItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        }
        else {
            // With permission already granted the change happens immediately. Request code 3
            // becomes ringtone type 4, matching the 1, 2 and 4 that getTypeName accepts, and
            // unknown codes do nothing; the pending pair is cleared because no callback will
            // follow.
            switch (requestCode) {
                case 1: {
                    this.setRingtone(itemId, 1);
                    break;
                }
                case 2: {
                    this.setRingtone(itemId, 2);
                    break;
                }
                case 3: {
                    this.setRingtone(itemId, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load Audio230321_playlist.json, passing n as its
     * MAX_AGE_MILLISECS extra. onCreate and onRestart pass 86400000, which is 24 hours, and
     * onCreate passes 0 when the track info dialog was up or a fetch was running. The outcome
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * the receiver expand the playlist from resources.
     */
    private void requestPlaylistLoad(final long n) {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.action.LOAD", null, this, Audio230321_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230321_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * Fills the dialog texts from an item and optional stream metadata. A null argument or the
     * TrackInfo2.empty() instance, compared by identity, gives only the item title and no stream
     * section. Otherwise a non-empty song title is appended after two line separators, so "Radio"
     * and "Hit" show as Radio, a blank line, then Hit, and the stream section lists status,
     * listeners, peak, maximum and bitrate on five lines. Artist, album and year are always
     * emptied so their sections stay hidden.
     */
    private void setTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        String trackInfoShoutcast;
        if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
            this.trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        else {
            final String property = System.getProperty("line.separator");
            if (trackInfo2.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + property + property + trackInfo2.getSongTitle();
            }
            else {
                this.trackInfoTitle = audioItem.title;
            }
            // A status other than 0 selects the online text; current and unique listener counts
            // share one line.
            trackInfoShoutcast = this.getString(trackInfo2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo2.currentListeners, trackInfo2.uniqueListeners }) + property + this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo2.peakListeners }) + property + this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo2.maxListeners }) + property + this.getString(R.string.metadata_bitrate, new Object[] { trackInfo2.bitrate });
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Ends a live-stream fetch. Clearing trackInfoTask and trackInfoItem right away means
     * onSaveInstanceState no longer records a fetch in progress. The dialog work is posted so it
     * runs on the handler's thread: progress dialog 3 is removed before dialog 2 is shown, and the
     * scroll position starts at the top.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 trackInfo2) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio230321.this.removeDialog(3);
                    Audio230321.this.setTrackInfo(trackInfoItem, trackInfo2);
                    Audio230321.this.trackInfoScrollY = 0;
                    Audio230321.this.showingTrackInfo = true;
                    Audio230321.this.showDialog(2);
                    Audio230321.this.isNewBadHtml(trackInfoItem.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE only retints the current drawable with the active colour; SEQUENTIAL and any other
     * value reset the drawable and use the inactive colour. A missing indicator view is ignored.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * Applies a shuffle mode to both playlists, redraws the icon, stores the mode and optionally
     * toasts. Turning shuffle on reorders the activity's playlist at once.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled again only when there is no activity playlist or
            // hasSameOrder reports a different order, so a service playlist already in the
            // activity's freshly shuffled order is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist == null || !servicePlaylist.hasSameOrder(this.currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Stored by enum name under PLAYLIST_MODE, the key getShuffleMode reads back; commit
        // writes synchronously before returning.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Options-menu choices pass null and change the mode silently, while the indicator button
        // passes a message to toast.
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour; any other value gets the OFF look.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    
    /**
     * The service receives the mode through setRepeatMode, not on its playlist as with shuffle;
     * the activity playlist, the icon and the REPEAT_MODE preference follow, then an optional
     * toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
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
     * The same click listener receives both OK and Cancel, so callers switch on BUTTON_POSITIVE
     * and BUTTON_NEGATIVE; the cancel listener covers Back and touches outside the dialog, which
     * send no button event.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Only one of play and pause is visible. Pause shows only when b is true and the service is
     * playing this activity's playlist. The hidden button is GONE, so it takes no space.
     */
    private void updatePlayPause(final boolean b) {
        // b counts only when the service also holds this playlist, so playback of another list
        // leaves the play button showing here. Both buttons are looked up once and then cached.
        final boolean playingThisPlaylist = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True when the cache service is bound, the name is non-empty and the file at
     * cacheService.getFilePath(name) exists. CacheSyncTask uses it to clear the flag on items
     * whose cached file is missing.
     */
    private boolean isCacheFileReady(final String pathname) {
        return this.cacheService != null && pathname != null && pathname.length() > 0 && new File(this.cacheService.getFilePath(pathname)).exists();
    }
    
    /**
     * True for any non-null URI that differs from lastBadHtml, so while lastBadHtml is null every
     * live stream URI counts as new; onPrepareDialog queries stream metadata only for new ones.
     */
    private boolean isNewBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * First step of the set-as flow when canWriteSettings is false. The pending pair is stored
     * before the dialog so onActivityResult can resume with it.
     */
    private void requestWriteSettings(final int requestCode, final int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio230321.this.pendingRequestCode = -1;
                        Audio230321.this.pendingItemId = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system screen for modifying system settings, scoped to this
                        // package by the package: URI. Its result returns to onActivityResult with
                        // request code 50, which retries setAsWithPermission when access was
                        // granted.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        Audio230321.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio230321.this.pendingRequestCode = -1;
                        Audio230321.this.pendingItemId = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio230321.this.pendingRequestCode = -1;
                Audio230321.this.pendingItemId = -1;
            }
        });
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. A
     * service without a playlist simply gets the new one. If isEqualTo finds the service playlist
     * equal to currentPlaylist, only the playback state is copied over; otherwise a non-matching
     * service playlist ends the method with the service untouched, and a matching one has its
     * current track carried into the new playlist first. Each case that reaches the end sets the
     * playlist and resets the start index to 0.
     */
    private void applyPlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service playlist's own index is used only when it is not -1 and points
                    // at the item the service reports as current; otherwise the current item is
                    // looked up in the new playlist, first by item and then by URI. If the service
                    // plays the item now at position 5 of the reloaded list while its old index
                    // says 3, the index becomes 5, and an index the new playlist rejects leaves
                    // its current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the list rows show play or pause state
                // for the reloaded playlist.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * One Toast is reused so quick repeated taps replace the text instead of queueing messages.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * A value other than -1 becomes the active colour; -1 takes the text colour of the toolbar
     * theme, and when the theme attribute is missing the previous active colour stays. The
     * inactive colour is derived from the active one through the toolbar theme, or equals it
     * without a theme. Transport buttons, title and times get the active colour, shuffle and
     * repeat the inactive one, and refreshIndicators later applies the mode-dependent tint.
     */
    private void applyColors(int activeColor) {
        if (activeColor != -1) {
            this.activeColor = activeColor;
        }
        else {
            final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.activeColor = activeColor;
            }
        }
        this.inactiveColor = this.activeColor;
        final int themeRes2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes2 != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes2), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    /**
     * n is the playlist index and n2 the ringtone type (1, 2 or 4). The actual change is done by
     * SetRingtoneService, and its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int n, final int n2) {
        // Setting any type needs mounted external storage; otherwise a long toast names the type
        // that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.currentPlaylist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast.
                if (this.currentPlaylist.isValidIndex(n)) {
                    item = this.currentPlaylist.getItem(n);
                }
                if (item != null) {
                    // Live streams are refused for every type.
                    if (item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getTypeName(n2) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, its playlist folder and the type go to SetRingtoneService, and
                        // its outcome is broadcast back to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", n2);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getTypeName(n2) }), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Like setCurrentTime, finds the view once and caches it; without the view the text is
     * dropped.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Plays track n of this activity's playlist, where n is both the playlist index and the
     * adapter position because the item is taken from the adapter. When the adapter has no item at
     * n or the service is not bound yet, only the playlist's current index moves. Otherwise the
     * service gets this playlist with auto-play off, and the play action carries n as TRACK_INDEX.
     */
    private void playTrack(final int n) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(n);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing titleView makes the next updateSeekBar fetch the now-playing text again,
            // because updateSeekBar sets the title only while titleView is null.
            this.titleView = null;
            // bindRequested stops onStart from binding a second time before onServiceConnected
            // arrives.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }
    
    /**
     * Finds the view once and caches it; onStop does not clear this field, unlike titleView and
     * seekBar.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Accepts only the ringtone type values 1, 2 and 4, not request codes; 3 or any other value
     * throws IllegalArgumentException, so callers convert request code 3 to type 4 first.
     */
    private String getTypeName(final int n) {
        int n2 = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }
    
    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    
    /**
     * Builds a playlist descriptor with the fixed id, AUTOMATIC source, stored modes and this
     * class name, and hands it to the manager through the static setPlaylist, while the intent
     * carries the four resource array ids, the file name and the save flag. The refresh spinner
     * then runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio230321_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230321/playlist_712534_617121_230321";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio230321_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230321_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230321_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230321_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230321_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230321_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so rows and
     * listeners are not rebuilt on each load. The row saved as listIndex by savePlaylistState is
     * scrolled back into view.
     */
    private void setupList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio230321));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.currentPlaylist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Same fresh-start play check as in onServiceConnected: whichever of the binding and
            // the playlist arrives second finds both present and plays track 0 when the service is
            // stopped or paused on another playlist.
            if (this.initialLoad && this.currentPlaylist != null && this.audioService != null) {
                final boolean samePlaylist = this.currentPlaylist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.initialLoad = false;
            }
        }
    }
    
    /**
     * Shuffle and repeat modes live in this named file. The list scroll position and current track
     * go to getPreferences(Context.MODE_PRIVATE), a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored preference wins and defaults to OFF when absent, so the playlist, the service and
     * the OFF fallback are consulted only when getPrefs returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode value = null;
        if (prefs != null) {
            value = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (value == null) {
            if (this.currentPlaylist != null) {
                return this.currentPlaylist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        else {
            return value;
        }
    }
    
    /**
     * Same lookup as getRepeatMode under PLAYLIST_MODE with SEQUENTIAL as default; a stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode value = null;
        if (prefs != null) {
            value = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (value == null) {
            if (this.currentPlaylist != null) {
                return this.currentPlaylist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        else {
            return value;
        }
    }
    
    /**
     * Writes the first completely visible row to the activity's private preferences, using 0 when
     * no row is fully visible, and with a playlist also its playback state name and current index.
     * setupList reads listIndex back; nothing in this class reads the other two keys.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int n;
            if ((n = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                n = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n);
                    if (this.currentPlaylist != null) {
                        edit.putString("playerState", this.currentPlaylist.playbackState.name());
                        edit.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * True when the service's playlist matches this one, whether it is playing, paused or stopped.
     * It gates AudioServiceReceiver, the seek bar, seeking and the previous and next buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist());
    }
    
    /**
     * The label is forced visible because the timer may stop in its hidden phase; nothing happens
     * before the time view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Below API 23 this is true without asking; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * A missing TelephonyManager is treated as a device with telephony.
     */
    private boolean hasTelephony() {
        // Devices whose phone type is PHONE_TYPE_NONE lose the ringtone entry and get a toast from
        // setRingtone.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * With the refresh item present its action view is expanded and nothing stays pending; without
     * it, progressRunning records the request for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        boolean progressRunning = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            progressRunning = false;
        }
        this.progressRunning = progressRunning;
    }
    
    /**
     * Used when playback stops: the bar goes to 0 and the label to 0:00, looking the bar up first
     * if onStop cleared it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * Collapses the refresh action view when it exists and also clears any pending spinner
     * request.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressRunning = false;
    }
    
    /**
     * Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
     * while the service holds this playlist; a prepared player sets the maximum to the duration,
     * fills in title, position and both times, and starts the progress loop while playing, while
     * an unprepared one shows progress 0.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only user changes (fromUser) act, so progress set by code never seeks. The seek
                // is sent only while the service still holds this playlist, but the label follows
                // the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        if (b && Audio230321.this.audioService != null) {
                            if (Audio230321.this.isPlayingThisPlaylist()) {
                                Audio230321.this.audioService.seekTo(n);
                            }
                            Audio230321.this.setCurrentTime(TimeFormatter.format(n));
                        }
                    }
                });
                // The play and pause buttons are brought in line with the service each time the
                // bar is refreshed for this playlist.
                this.updatePlayPause(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Hands the current playlist to the manager through the static setter and asks it to write
     * Audio230321_playlist.json; the PLAYLIST_SAVED broadcast that reports success has no branch
     * in PlaylistManagerReceiver.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.action.SAVE", null, this, Audio230321_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230321_playlist.json");
        Audio230321_PlaylistManager.setPlaylist(this.currentPlaylist);
        this.startService(intent);
    }
    
    /**
     * Starting is left to BlinkTimer; stopBlinking also restores the label's visibility.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }
    
    /**
     * Reads both modes from preferences rather than from either playlist, so the icons show the
     * stored choice.
     */
    private void refreshIndicators() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }
    
    /**
     * Row taps play the tapped track; negative positions such as -1 are ignored.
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
     * The group id encodes the action and the item id carries the playlist index, which
     * onContextItemSelected reads back. The track info entry needs an existing item, and the
     * ringtone entry also needs telephony, matching the check in setRingtone.
     */
    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(n)) {
            final AudioItem item = this.currentPlaylist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio230321_activity_title);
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
    
    /**
     * Checked against the class names from activity_000_classes through the shared ParentChecker
     * with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio230321.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request 50 returns from the settings screen opened by requestWriteSettings. If write access
     * is now granted and a request is pending, the flow moves on to the storage permission step;
     * otherwise the pending request is dropped. Every result is still passed to super.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.setAsWithPermission(this.pendingRequestCode, this.pendingItemId);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and starts at its current index, 0 when
            // there is no playlist, with PLAYER_TYPE 0; without a bound service the tap does
            // nothing.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.currentPlaylist != null) {
                        index = this.currentPlaylist.getCurrentIndex();
                    }
                    else {
                        index = 0;
                    }
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop are sent as start intents to the service's own class, so the
                // service handles them in its command path.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they only move the current item of the local playlist and redraw the rows,
                // without starting playback, and with no playlist a toast reports it.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, toasting the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the playlist index set in onCreateContextMenu and the group id picks the
        // action; -1 and unknown groups go to super. Each handled group returns true even when its
        // feature switch is off or nothing could be done.
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                // Set-as groups 1 to 3 pass through two permission steps: system-settings write
                // access through requestWriteSettings when canWriteSettings is false, then
                // external storage in setAsWithPermission, which finally calls setRingtone.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsWithPermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsWithPermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettings(2, itemId);
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAsWithPermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettings(3, itemId);
                    }
                    return true;
                }
                // Share sends the getListeningText text as text/plain, switching to the accent
                // label text when that text is empty; a missing item or playlist produces a toast
                // instead.
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.currentPlaylist != null) {
                            final AudioItem item = this.currentPlaylist.getItem(itemId);
                            if (item != null) {
                                String s;
                                if ((s = this.getListeningText(item)).length() == 0) {
                                    s = this.getString(R.string.listening_to, new Object[] { AppColors.getLabel(this, this.accentColor) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    return true;
                }
                // Track info stores the item and shows progress dialog 3; the fetch itself starts
                // in onPrepareDialog for that dialog.
                case 6: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item2 = this.currentPlaylist.getItem(itemId);
                        if (item2 != null) {
                            item2.type.isLive();
                            this.trackInfoItem = item2;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Groups 11 and 12 download a cacheable, non-live item with and without auto-play;
                // with the cache service unbound, a DOWNLOAD intent carrying the URI and the
                // AUTOPLAY flag starts the service instead.
                case 11: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item3 = this.currentPlaylist.getItem(itemId);
                        if (item3 != null && item3.isCacheable() && !item3.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item3.uri, false, true);
                            }
                            else {
                                final Intent intent2 = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item3.uri);
                                intent2.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                                this.startService(intent2);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case 12: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item4 = this.currentPlaylist.getItem(itemId);
                        if (item4 != null && item4.isCacheable() && !item4.type.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item4.uri, false, false);
                            }
                            else {
                                final Intent intent3 = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item4.uri);
                                intent3.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                                this.startService(intent3);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling a download needs the bound cache service; while it is unbound nothing
                // happens.
                case 13: {
                    if (this.currentPlaylist != null && this.cacheService != null) {
                        final AudioItem item5 = this.currentPlaylist.getItem(itemId);
                        if (item5 != null) {
                            this.cacheService.cancelDownload(item5.uri);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
                // For the service's current track of this playlist the position returns to 0 and,
                // with the cache bound, the cache item version is set to 0; for other tracks only
                // the version is reset, and only with the cache bound. Rows are redrawn when
                // anything changed.
                case 18: {
                    boolean changed = false;
                    if (this.audioService == null || this.currentPlaylist == null) {
                        return true;
                    }
                    if (this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemVersion(this.currentPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemVersion(this.currentPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                // Pause and stop act only when the chosen row is the service's current track of
                // this playlist; other rows are ignored.
                case 16: {
                    if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.matches(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                // Deleting a cached file goes to the bound cache service or, while unbound, to a
                // DELETE intent with the item's URI.
                case 19: {
                    if (this.currentPlaylist != null) {
                        final AudioItem item7 = this.currentPlaylist.getItem(itemId);
                        if (item7 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item7.uri);
                            }
                            else {
                                final Intent intent4 = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item7.uri);
                                this.startService(intent4);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        // Content view, toolbar title, control strip, button listeners and list must exist before
        // the bundle is read, because restoring the status text writes into the title view.
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio230321_activity_title);
        // The control strip is a ViewStub replaced by the music_controls layout; a failed
        // inflation hides the stub.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from the music_controls layout,
            // and onToolbarSwatchReady finds it as R.id.music_controls. When inflation returns
            // null, the stub is hidden.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control button gets this activity as click listener; a layout without one of them
        // is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip relayout of itself when row contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // accentColor is chosen once per instance; later creates keep the value already set.
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getDefaultColor(this);
        }
        boolean pendingRequestCode = false;
        boolean b2;
        // A restored bundle brings back the track info texts, dialog state, status title and
        // refresh flags written by onSaveInstanceState; b records whether a fetch was running when
        // the state was saved.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            final boolean b = this.trackInfoItem != null;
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
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            b2 = b;
        }
        else {
            b2 = false;
        }
        // The local pendingRequestCode is true only without a saved bundle, so initialLoad
        // auto-plays on a fresh start but not after recreation.
        if (bundle == null) {
            pendingRequestCode = true;
        }
        this.initialLoad = pendingRequestCode;
        // When the manager is idle, an expandable playlist is requested from it, while a plain one
        // is built here from the four resource arrays and listed at once. When it is busy, its
        // later broadcast delivers the playlist, so only the refresh flags are set and the spinner
        // is shown while expanding.
        if (!Audio230321_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230321_track_types, R.array.Audio230321_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                // Max age 0 when the track info dialog was open or being fetched before
                // recreation; otherwise 86400000 ms, one day.
                if (!this.showingTrackInfo && !b2) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.requestPlaylistLoad(n);
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio230321/playlist_712534_617121_230321";
                final Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio230321_track_files, R.array.Audio230321_track_titles, R.array.Audio230321_track_descriptions, R.array.Audio230321_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                this.currentPlaylist = expander.build();
                this.setupList();
            }
        }
        else {
            if (bundle == null) {
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230321_track_types, R.array.Audio230321_track_files));
            }
            if (Audio230321_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this
        // activity is in front.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in displayRotation; a null display leaves it at -1.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Colours come from the toolbar theme for now; onToolbarSwatchReady applies the swatch
        // colour when it is known.
        this.applyColors(-1);
    }
    
    /**
     * Managed dialogs by id: 2 is the track info view and 3 the indeterminate progress shown while
     * fetching. Each fetch ends with removeDialog(3), so the next showDialog(3) builds a fresh
     * progress dialog; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog,
                        // onSaveInstanceState and the next onCreate treat the dialog as closed.
                        Audio230321.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio230321.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running task, forgets the
                        // item and discards the dialog; with no task running it is left to close
                        // normally.
                        if (Audio230321.this.trackInfoTask != null) {
                            Audio230321.this.trackInfoTask.cancel(true);
                            Audio230321.this.trackInfoTask = null;
                            Audio230321.this.trackInfoItem = null;
                            Audio230321.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is promoted to an always-shown action only when showShareAction is true,
        // and removed otherwise.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item is kept only when needRefreshAction is set; finding it lets a spinner
        // request that arrived before the menu existed be shown now. Otherwise refreshItem is
        // cleared so showRefreshProgress only records requests.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Stops the blink timer, cancels a running fetch and drops the item and service references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.blinkTimer.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }
    
    /**
     * b tracks whether the item is consumed here. Shuffle choices are applied and still passed to
     * super, and repeat choices are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = true;
        switch (menuItem.getItemId()) {
            default: {
                b = false;
                break;
            }
            // Refresh saves the list position first, then re-expands the playlist from resources
            // with the spinner showing.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // goto_current_track always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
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
            case R.id.repeat_mode_off: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                b = false;
                break;
            }
            // Share prefers the service: with a prepared player it wraps the now-playing text in
            // listening_to unless that text is empty or equals no_track, and appends the current
            // item's uri after a space when it hasUrl. Without a prepared player the current item
            // of this playlist goes through getListeningText. An empty result switches to the
            // accent colour label.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    String s2 = s;
                    if (current != null) {
                        s2 = s;
                        if (current.hasUrl()) {
                            String s3 = s;
                            if (s.length() > 0) {
                                s3 = s + " ";
                            }
                            s2 = s3 + current.uri;
                        }
                    }
                    s = s2;
                }
                else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    s = this.getListeningText(this.currentPlaylist.getCurrentItem());
                }
                if (s.length() == 0) {
                    s = this.getString(R.string.listening_to, new Object[] { AppColors.getLabel(this, this.accentColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                this.startActivity(intent);
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * The list position and current track are saved each time the activity leaves the foreground,
     * and retainingInstance is reset.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }
    
    /**
     * Runs before every showing of a managed dialog, so both the track info text and the fetch for
     * dialog 3 are redone on each show.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Dialog 2 is filled only while showingTrackInfo is true. The title always shows, with
            // track_has_no_title when empty, and each other section shows its heading, divider and
            // text together when its text is non-empty and hides all three otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the description text has been laid out; without a description it is not
                        // reapplied.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio230321.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (n == 3) {
            // The item is copied to a final local because the listeners capture it while the field
            // is cleared when a fetch ends.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                // Live streams query stream metadata unless their URI equals lastBadHtml; in that
                // case the title-only info is shown at once with no task.
                if (trackInfoItem.type.isLive()) {
                    if (this.isNewBadHtml(trackInfoItem.uri)) {
                        this.trackInfoItem = trackInfoItem;
                        final StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo2 trackInfo2) {
                                Audio230321.this.showTrackInfo(trackInfoItem, trackInfo2);
                            }
                            
                            @Override
                            public final void onTrackInfoError(final String item, final Exception e) {
                                // A failed stream query clears the fetch state, then posts the
                                // removal of the progress dialog and an error toast.
                                Audio230321.this.trackInfoTask = null;
                                Audio230321.this.trackInfoItem = null;
                                if (Audio230321.this.handler != null) {
                                    Audio230321.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio230321.this.removeDialog(3);
                                            Toast.makeText(Audio230321.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { trackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(trackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    // Non-live items read their info from an asset file descriptor or, for other
                    // URIs, from the URI by FileInfoTask; both report through one listener that
                    // clears the fetch state and posts the dialog change to the handler.
                    this.trackInfoItem = trackInfoItem;
                    final TrackInfoTask.Listener trackInfoTaskCallback = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo2 trackInfo2) {
                            Audio230321.this.trackInfoTask = null;
                            Audio230321.this.trackInfoItem = null;
                            if (Audio230321.this.handler != null) {
                                Audio230321.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio230321.this.removeDialog(3);
                                        Audio230321.this.setTrackInfo(trackInfoItem, trackInfo2);
                                        Audio230321.this.trackInfoScrollY = 0;
                                        Audio230321.this.showingTrackInfo = true;
                                        Audio230321.this.showDialog(2);
                                    }
                                });
                            }
                        }
                        
                        @Override
                        public final void onTrackInfoError(final String item, final Exception e) {
                            Audio230321.this.trackInfoTask = null;
                            Audio230321.this.trackInfoItem = null;
                            if (Audio230321.this.handler != null) {
                                Audio230321.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio230321.this.removeDialog(3);
                                        Toast.makeText(Audio230321.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (trackInfoItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoTaskCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = trackInfoItem.uri;
                            final String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            String s;
                            // An asset inside a playlist folder is opened as folder/uri, so folder
                            // "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or empty folder
                            // uses the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                s = folder + "/" + uri;
                            }
                            else {
                                s = uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio230321.this.removeDialog(3);
                                        Toast.makeText(Audio230321.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final FileInfoTask fileTask = new FileInfoTask(trackInfoTaskCallback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[] { trackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio230321.this.removeDialog(3);
                        Toast.makeText(Audio230321.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The submenu entries are checked from the stored modes each time the menu is about to
        // show, so choices made with the indicator buttons are reflected.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = 0;
                // Any value other than the three known modes checks the repeat-off entry.
                switch (this.getRepeatMode()) {
                    default: {
                        n = R.id.repeat_mode_off;
                    }
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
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
     * Codes 1 to 3 come from setAsWithPermission. A grant of the first requested permission sets
     * the pending item, with code 3 mapped to alarm type 4, and an empty result array counts as a
     * denial. Other codes go to super, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingItemId, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingItemId, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingItemId, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }
    
    /**
     * Only an expandable playlist is refreshed on restart: an EXPANDED manager status expands
     * again, and a SAVED status loads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio230321_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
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
    
    /**
     * Marks a configuration change in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back, including the misspelt LastBad7Html, which must stay
     * identical in both places. The scroll offset is taken from the live dialog only while it is
     * showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Paired with onStop: binds the audio and cache services, registers the three receivers and
     * refreshes the seek bar each time the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the
        // service when it is not running; bindRequested blocks a second bind until onStop resets
        // it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters and
        // clears it, keeping registrations paired.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            if ((this.audioReceiver = new AudioServiceReceiver()) != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // When the service is already bound from before, this brings the strip up to date without
        // waiting for a broadcast.
        this.updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved to file on stop, unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Audio230321_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets bindRequested so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these view fields makes setTrackTitle and updateSeekBar look the views up
        // again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }
    
    /**
     * n is the background colour for the control strip, with -1 meaning none; n2 goes to
     * applyColors, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            this.toolbarColor = n;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColors(n2);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Receives the playlist manager's broadcasts and installs loaded or expanded playlists into
     * the activity and, where it follows this activity, the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // applyToService is computed before currentPlaylist is replaced, so it compares
                // the service with the playlist shown until now; a service with no playlist or
                // with the old one follows the reload.
                final boolean applyToService = Audio230321.this.audioService != null && (Audio230321.this.audioService.getPlaylist() == null || Audio230321.this.audioService.getPlaylist().matches(Audio230321.this.currentPlaylist));
                // The stored modes override whatever the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = Audio230321.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio230321.this.getShuffleMode();
                final Playlist playlist = Audio230321_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    Audio230321.this.currentPlaylist = playlist;
                    Audio230321.this.currentPlaylist.repeatMode = repeatMode;
                    Audio230321.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio230321.this.applyPlaylist(Audio230321.this.currentPlaylist);
                    Audio230321.this.setupList();
                    Audio230321.this.refreshIndicators();
                    // A loaded playlist is saved straight back to file after installation.
                    Audio230321.this.savePlaylistFile();
                    if (applyToService) {
                        Audio230321.this.audioService.setPlaylist(Audio230321.this.currentPlaylist);
                        Audio230321.this.audioService.startIndex = 0;
                    }
                    Audio230321.this.updateSeekBar();
                    // A service paused on this playlist gets the blinking time label again after
                    // the reload.
                    if (Audio230321.this.audioService != null && Audio230321.this.isPlayingThisPlaylist() && Audio230321.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio230321.this.startBlinking();
                    }
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                Audio230321.this.expandPlaylist();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the file is not saved here because the expand
                // request already asked the manager to save, and the spinner is hidden even when
                // no playlist came.
                final boolean applyToService2 = Audio230321.this.audioService != null && (Audio230321.this.audioService.getPlaylist() == null || Audio230321.this.audioService.getPlaylist().matches(Audio230321.this.currentPlaylist));
                final Playlist.RepeatMode repeatMode2 = Audio230321.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio230321.this.getShuffleMode();
                final Playlist playlist2 = Audio230321_PlaylistManager.getPlaylist();
                if (playlist2 != null) {
                    Audio230321.this.currentPlaylist = playlist2;
                    Audio230321.this.currentPlaylist.repeatMode = repeatMode2;
                    Audio230321.this.currentPlaylist.shuffleMode = shuffleMode2;
                    Audio230321.this.applyPlaylist(Audio230321.this.currentPlaylist);
                    Audio230321.this.setupList();
                    Audio230321.this.refreshIndicators();
                    if (applyToService2) {
                        Audio230321.this.audioService.setPlaylist(Audio230321.this.currentPlaylist);
                        Audio230321.this.audioService.startIndex = 0;
                    }
                }
                Audio230321.this.hideRefreshProgress();
            }
            else {
                if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230321.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // Only ERROR_EXPANDING changes the UI, by hiding the spinner; load and save
                    // errors are ignored. A status name that is not a PlaylistStatus constant
                    // makes valueOf throw.
                    final String stringExtra2 = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                    if (stringExtra2 != null) {
                        switch (PlaylistStatus.valueOf(stringExtra2)) {
                            case ERROR_SAVING:
                            case ERROR_LOADING: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                Audio230321.this.hideRefreshProgress();
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Background pass that reconciles each playlist item's cache entry with the cache settings and
     * the service's playback; onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground dereferences it at once.
         */
        Audio230321 activity;
        
        /**
         * Runs on a worker thread and reads the activity's playlist and services directly,
         * checking isCancelled before each item.
         */
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean cachingEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.currentPlaylist.matches(this.activity.audioService.getPlaylist());
                    // When the service holds a different playlist, current is AudioItem.empty(),
                    // and the state updates for the current item are skipped anyway because they
                    // also require samePlaylist.
                    final AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.currentPlaylist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(current);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A flagged item loses its flag unless caching is enabled and its
                                // cached file exists.
                                if (cacheItem.flagged && !(cachingEnabled && this.activity.isCacheFileReady(uri))) {
                                    this.activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items that are cacheable and not
                                // live are downloaded without auto-play.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service, so a run while a track of this playlist plays or is
                            // paused always reports a change.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the stale flags are cleared.
                    final int size2 = this.activity.currentPlaylist.size();
                    for (int j = 0; j < size2 && !this.isCancelled(); j++) {
                        final AudioItem item2 = this.activity.currentPlaylist.getItem(j);
                        if (item2 != null) {
                            final String uri2 = item2.uri;
                            if (this.activity.cacheService.contains(uri2) && this.activity.cacheService.getItem(uri2).flagged && !(cachingEnabled && this.activity.isCacheFileReady(uri2))) {
                                this.activity.cacheService.setFlag(uri2, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.currentPlaylist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Keeps the control strip and list rows in step with the service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, including those
            // arriving before the binding completes.
            if (Audio230321.this.isPlayingThisPlaylist()) {
                if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                    intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new now-playing title and the pause button, stops
                        // blinking and zeroes bar and label.
                        case Preparing: {
                            if (Audio230321.this.audioService != null) {
                                Audio230321.this.setTrackTitle(Audio230321.this.audioService.getNowPlayingText());
                            }
                            Audio230321.this.updatePlayPause(true);
                            Audio230321.this.stopBlinking();
                            if (Audio230321.this.seekBar != null) {
                                Audio230321.this.seekBar.setProgress(0);
                            }
                            Audio230321.this.setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets the bar, shows play, stops blinking and blanks the title
                        // unless it already shows no_track.
                        case Stopped: {
                            Audio230321.this.resetSeekBar();
                            Audio230321.this.updatePlayPause(false);
                            Audio230321.this.stopBlinking();
                            if (Audio230321.this.statusText != null && !Audio230321.this.statusText.equals(Audio230321.this.getString(R.string.no_track))) {
                                Audio230321.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // Playing refreshes the whole seek bar, which also restarts the
                            // one-second progress loop.
                            Audio230321.this.updateSeekBar();
                            Audio230321.this.updatePlayPause(true);
                            Audio230321.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            // Paused shows the play button and starts blinking the time label.
                            Audio230321.this.updatePlayPause(false);
                            Audio230321.this.startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Each state change redraws the rows, so per-row state follows the service.
                    final RecyclerView.Adapter adapter = Audio230321.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position broadcasts move the bar and label directly, using 0 when the extra
                    // is missing.
                    if (Audio230321.this.seekBar != null) {
                        final int intExtra = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                        Audio230321.this.seekBar.setProgress(intExtra);
                        Audio230321.this.setCurrentTime(TimeFormatter.format(intExtra));
                    }
                }
                else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text shows no_track; while the service is stopped and
                    // the title does not already show no_track, the title is blanked instead of
                    // taking the new text.
                    String stringExtra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                    if (stringExtra == null || stringExtra.length() == 0) {
                        stringExtra = Audio230321.this.getString(R.string.no_track);
                    }
                    else if (Audio230321.this.audioService != null && Audio230321.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio230321.this.statusText != null && !Audio230321.this.statusText.equals(Audio230321.this.getString(R.string.no_track))) {
                        stringExtra = "";
                    }
                    Audio230321.this.setTrackTitle(stringExtra);
                }
                else if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action) && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                    final String stringExtra2 = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio230321.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }
    
    /**
     * Both SetRingtoneService actions reach onReceive, which takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }
}
