/*
 * Drives a music player screen that lists a playlist, plays tracks through a bound playback
 * service and tracks cached copies through a bound cache service. onStart binds both services and
 * registers three broadcast receivers, and onStop undoes all of that and saves the list. The
 * playlist is either built at once from resource arrays or requested from the playlist manager
 * service. The manager's broadcasts hand the loaded or expanded list back, and it is then shared
 * with the playback service. Playback broadcasts update the title, seek bar, time labels and
 * play/pause buttons. Context menu entries set a track as ringtone, notification or alarm sound
 * after permission checks, share it, or fetch its details into a dialog.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as click handler for the transport buttons and as item-click and context-menu listener
 * for the playlist adapter; onCreate and refreshPlaylistView pass this instance for those roles.
 */
public class Audio230282 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it about reachability with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created with the activity, so runnables posted here, such as the ones in showTrackInfo and
     * onPrepareDialog, run on the thread that created the activity rather than inside the caller.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate replaces it with AppColors' default index; share text uses it to
     * pick the app label when no track text is available.
     */
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate; it stays -1 when the window manager returns no
     * default display.
     */
    private int rotation = -1;
    /**
     * Last text passed to setTrackTitleText, kept even if the title view is missing. It is saved
     * in the instance state and compared against the no_track string when playback stops or the
     * now-playing text changes.
     */
    private String statusText;
    private boolean retainingConfig;
    /**
     * True when the resource arrays describe a list the playlist manager must expand. In that case
     * the list arrives by broadcast, is saved in onStop and is reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is on screen; cleared by its OK button or cancel. It
     * is saved so onCreate can load with max age 0 after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean showProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * True only for an onCreate without saved state. Whichever of the service connection and
     * refreshPlaylistView first sees both a playlist and the service may start track 0, and then
     * clears it.
     */
    private boolean firstCreate;
    /**
     * Switches checked both when the context menu is built and when an entry is chosen. With
     * shareAllowed false, no share entry is added and group 4 starts no send intent.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareActionVisible = false;
    /**
     * serviceBinding marks a bind already in flight so onStart does not bind a second time before
     * the connection arrives; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Current phase of the blinking time label; flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Ringtone request kept across the permission round trips. pendingRequestCode holds 1, 2 or 3
     * (ringtone, notification, alarm); pendingRingtoneType holds the playlist index of the chosen
     * item, as setRingtone's first argument shows. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Item whose details are being looked up behind the progress dialog (id 3). It is saved in the
     * instance state so onCreate can tell that a lookup was interrupted.
     */
    AudioItem pendingItem;
    private AudioService audioService;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible one instead
     * of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. applyColorTheme replaces both, and the mode icons
     * pick one of them by mode.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * Lookup feeding the info dialog. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when showTrackInfo runs.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed. A new request for the same uri
     * skips the lookup and shows empty details.
     */
    volatile String lastBadHtml;
    /**
     * Dialog 2's contents, filled by setTrackInfo, saved and restored across recreation;
     * trackInfoScrollY is the vertical scroll of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of the inflated info dialog layout, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Dropped when the cache service disconnects.
     */
    private LoadTask pendingTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is built with the refresh entry, and null again whenever that
     * entry is removed; the spinner methods check it before expanding or collapsing the action
     * view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reconciles the cache service's entries for this playlist with the disk and with playback,
     * off the main thread. Flags are cleared for entries whose cached file is gone or whose
     * caching is off, queued entries may start downloading, and the current track's state is
     * copied from the playback service. The activity field must be set before execute. The
     * returned Boolean tells onPostExecute whether any entry changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio230282 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Read once for the null check; the loops below read activity.playlist again on each
            // use.
            final Playlist currentPlaylist = activity.playlist;
            boolean scheduledNotify = false;
            // Needs both a playlist and a bound cache service; without either nothing changes and
            // the result is false.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Both settings are read once per run, so a change made during the loop takes
                // effect on the next run.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Rows can be marked as current only when the service plays this same list.
                    // Otherwise AudioItem.empty() is what each row is compared with instead of the
                    // service's current item.
                    final boolean ourPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    scheduledNotify = false;
                    // Checks isCancelled on each pass, so onStop's cancel(true) ends the loop at
                    // the next row.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(fromUri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A flag survives only while caching is enabled and the cached
                                // file exists. For example, with caching turned off every flagged
                                // entry is unflagged and the list is redrawn.
                                if (cacheItem.flagged && !(cacheEnabled && activity.isCachedFilePresent(fromUri))) {
                                    activity.cacheService.setFlag(fromUri, false);
                                    scheduledNotify = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Auto-download starts only for QUEUED entries that are cacheable
                                // and not live; both boolean arguments to download are false here.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                    ((!ourPlaylist) || (!isCurrentItem))) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    scheduledNotify = true;
                                }
                            }
                            // The current row's state is rewritten from the service on every run.
                            // Playing maps to STREAMING or PLAYING by isStreaming, paused maps to
                            // PAUSED, and any other state leaves the entry untouched.
                            if (ourPlaylist && isCurrentItem) {
                                final CacheItem.CacheState newState;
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
                                        // Neither playing nor paused: the status write is skipped
                                        // and scheduledNotify keeps its value.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(fromUri, newState);
                                scheduledNotify = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the flag cleanup runs; play states are left
                    // as they are.
                    final int size = activity.playlist.size();
                    scheduledNotify = false;
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String fromUri = item.uri;
                            if (activity.cacheService.contains(fromUri) && activity.cacheService.getItem(fromUri).flagged
                                && !(cacheEnabled && activity.isCachedFilePresent(fromUri))) {
                                activity.cacheService.setFlag(fromUri, false);
                                scheduledNotify = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            // Boxed because the AsyncTask is untyped; onPostExecute casts it back to Boolean.
            return new Boolean(scheduledNotify);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean scheduledNotify = (Boolean)result;
            if ((!isCancelled()) &&
                scheduledNotify &&
                (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each receiver is registered in onStart only when its field is null, then unregistered and
     * nulled in onStop, so none is registered twice in one start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when cacheConnection connects; the field keeps its value after a disconnect.
     */
    private AudioCacheService cacheService;
    /**
     * On connection, the screen and the service settle on one playlist instance. If the service
     * already plays a non-empty list that is the same playlist, the activity adopts the service's
     * object so index and state are shared. Otherwise the service gets ours. Auto-play is off
     * and startIndex is 0 either way.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef holds the service; any other
            // binder type throws ClassCastException here.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before the playlist handshake below, so it reflects whatever
            // list the service already held.
            updatePlaybackUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service connected while paused starts the blinking time at once instead of
                // waiting for a state broadcast.
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A fresh launch starts track 0 once, when the service is stopped or paused on
                // another list. refreshPlaylistView checks the same flag, so whichever first sees
                // both playlist and service decides and clears it.
                if (firstCreate) {
                    final boolean ourPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
                        playTrack(0);
                    }
                    firstCreate = false;
                }
            }
            // Icons are driven by the stored preferences, not by the playlist objects swapped
            // above.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            // Only the flag resets; audioService keeps its reference until onDestroy nulls it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // Same binder contract as the playback connection: a ServiceBinder with a serviceRef.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // Passes the fixed file name Audio230282_cache.dat to the cache service's requestSave
            // on every connection.
            cacheService.requestSave("Audio230282_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            cacheBound = false;
            // Losing the cache service also drops any queued load task.
            pendingTask = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; stopBlinking ends the
     * cycle with the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms only while the service is playing, so the loop stops by itself
     * after a pause or stop. updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentTime = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00 rather than
                    // a formatted time.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. Example: title "Song", album "A", artist "B", year "Y" give
     * "Song (A, B, Y)". Artist "B" alone gives "Song (B)", and an item with a URL appends a space
     * and its uri. With no title the uri alone is used, and with neither the text is empty. Every
     * result goes through the listening_to format string.
     */
    private String describeTrack(final AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of album, artist or year is non-empty;
                // each detail after the first is preceded by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.hasUrl()) {
                    trackText = ((title.length() > 0) ? title + " " : title) + item.uri;
                }
                else {
                    trackText = title;
                }
            }
            else {
                final String path = item.uri;
                if ((path != null) && (path.length() > 0)) {
                    trackText = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, trackText);
    }

    /**
     * Sets the item at index ringtoneType as the sound kind chosen by requestCode: 1 ringtone, 2
     * notification, 3 alarm. WRITE_EXTERNAL_STORAGE is obtained first when missing. The pending
     * fields are stored before any prompt, so the dialog and onRequestPermissionsResult can finish
     * or clear the request.
     */
    private void setRingtoneWithPermission(final int requestCode, final int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog asks first. OK requests the permission with the
            // stored code, and Cancel or backing out clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio230282.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                    pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask directly. The answer arrives in onRequestPermissionsResult
            // under this same requestCode, and that method clears the pending pair.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Permission already held: act at once. A code other than 1 to 3 does nothing but still
        // clears the pending pair below.
        switch (requestCode) {
            case 1:
                this.setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load Audio230282_playlist.json, passing maxAge in
     * milliseconds. playlistReceiver listens for the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * broadcasts, and the latter falls back to expandPlaylistFromFiles.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.action.LOAD", null, this, Audio230282_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230282_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields from the item and optional stream info. With info, a non-empty song
     * title is added after two line separators, e.g. "Radio", separator, separator, "Song". The
     * stream block lists status, current and unique listeners, peak, max and bitrate, one per
     * line. Artist, album and year are always emptied, so onPrepareDialog hides those rows.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
        final String shoutcastText;
        // TrackInfo2.empty() is compared by reference, so only that shared object counts as no
        // info.
        if ((info != null) && (info != TrackInfo2.empty())) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(separator)
                .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by the lookup listeners on success or failure and by the asset error path. The task
     * and pending item are cleared at once, then on the handler's thread the progress dialog 3 is
     * removed and dialog 2 is shown with the new text scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode set
     * the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton view = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            final int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list and the service's list, stores it under PLAYLIST_MODE and
     * shows the message if non-empty. Choosing SHUFFLE shuffles the local list; the service list
     * is shuffled too only when there is no local list or its order differs from the local one.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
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
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                ((this.playlist == null) || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleModeSetting called right after, as in
                // onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint. Any other value falls back to the
     * plain icon, inactive.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            final int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then the local list, the icon, the REPEAT_MODE preference and the
     * optional toast. Options-menu callers pass null to skip the toast.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            this.showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click handler, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE. Backing out or touching outside goes to cancelHandler.
     */
    private void showPermissionDialog(final String messageString, final DialogInterface.OnClickListener handler, final DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(messageString)
            .setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler)
            .setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause when refreshPlaying is true and the service
     * holds this playlist, play otherwise. Both views are looked up lazily and cached in fields.
     */
    private void updatePlayButtons(final boolean refreshPlaying) {
        final boolean show = refreshPlaying && this.isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when there is no cache service or the uri is null or empty; otherwise checks whether a
     * file exists at the path the cache service gives for that uri.
     */
    private boolean isCachedFilePresent(final String fromUri) {
        return (this.cacheService != null) && (fromUri != null) && (fromUri.length() > 0)
            && new File(this.cacheService.getFilePath(fromUri)).exists();
    }

    /**
     * True when url differs from the last failed live-stream uri; a null url gives false.
     */
    private boolean isNewBadHtml(final String url) {
        return (url != null) && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending request, then asks the user to open the system page that grants
     * write-settings access. OK starts that page for result code 50, which onActivityResult
     * handles; Cancel or backing out clears the pending pair.
     */
    private void requestWriteSettings(final int requestCode, final int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri matches this app's package, so the settings page opens
                        // on this app's own entry.
                        intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        Audio230282.this.startActivityForResult(intent,
                            50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays an equal list.
    private void syncServicePlaylist(final Playlist localPlaylist) {
        if ((this.audioService != null) && (localPlaylist != null)) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Only a service list that is not the same as the screen's previous list needs its
                // index carried over to the newly loaded one.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service list for a different playlist is left alone: returning here skips
                    // the setPlaylist call below entirely.
                    if (!servicePlaylist.matches(localPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item. Otherwise the item is searched in the new list, first with indexOf and
                    // then by uri; a null current item leaves -1.
                    if ((currentTrack == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = localPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = localPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range keeps the loaded list's
                    // own current index.
                    if (localPlaylist.isValidIndex(currentTrack)) {
                        localPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copied so the new list shows the same playing or paused marker as the service's
                // list.
                localPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Also reached when the service held no list; the new list is then handed over without
            // a carried index.
            this.audioService.setPlaylist(localPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void showToast(final String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    /**
     * color -1 means derive the active color from the toolbar theme's text color. If that theme
     * attribute does not resolve, activeColor keeps its previous value. The inactive color comes
     * from ThemeUtils based on the active one, or equals it when there is no toolbar theme.
     * Shuffle and repeat start with the inactive tint; updateModeIcons sets the final tint.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            final int templateId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (templateId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, templateId));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        final int templateId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (templateId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, templateId), this.activeColor);
        }
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        final ImageView prev = (ImageView)this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for TYPE_RINGTONE that the device has a phone radio. Each
     * failure shows a long toast and stops. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(final int itemIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = ((TextView)this.findViewById(R.id.time_total));
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Marks the index as current and hands the whole playlist to the service with auto-play off.
     * The play action is then sent with TRACK_INDEX. The item is read through the adapter; with no
     * item at that index or no service, nothing is sent.
     */
    private void playTrack(final int itemIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(itemIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(itemIndex) : null;
        if ((item != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                this.audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", itemIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again.
            this.trackTitleView = null;
            // Not yet bound: the same play intent is used to bind, and playbackConnection
            // refreshes the UI once the service connects.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView)this.findViewById(R.id.time_current));
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any value other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        final int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            nameId = R.string.alarm_sound;
        }
        return this.getString(nameId);
    }

    /**
     * Records the text in statusText even when no title view is found, so onSaveInstanceState
     * still keeps it.
     */
    private void setTrackTitleText(final String titleString) {
        this.statusText = titleString;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView)this.findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleString);
        }
    }

    /**
     * Builds a playlist with the fixed id, automatic source, stored modes and this class name, and
     * sets it as the manager's current playlist. The manager service is then asked to expand the
     * files, titles, descriptions and types arrays into it and save the result to the JSON file.
     * The spinner started here stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylistFromFiles() {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio230282_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230282/playlist_712534_617121_230282";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleModeSetting();
        expander.repeatMode = this.getRepeatModeSetting();
        expander.className = this.getClass().getName();
        Audio230282_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230282_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230282_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230282_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230282_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230282_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row savePlaybackPosition stored under listIndex, 0 when none is stored.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio230282));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the shared file behind
        // getAppPreferences.
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Second place that can consume firstCreate, with the same start rule as the playback
        // connection.
        if (this.firstCreate && (this.playlist != null) && (this.audioService != null)) {
            final boolean ourPlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !ourPlaylist)) {
                playTrack(0);
            }
            this.firstCreate = false;
        }
    }

    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for an
     * unknown stored name instead of returning null, so the fallbacks below run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatModeSetting for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown
     * stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode =
                Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index when there is a playlist. Runs from onPause and before a
     * refresh; refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True whenever the service holds a list matching this screen's, whatever its playback state;
     * callers add isPlaying where that matters.
     */
    private boolean isPlayingOurPlaylist() {
        return (this.audioService != null) && (this.playlist != null) &&
                this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Makes the time label visible again even if the last tick had hidden it.
     */
    private void stopBlinking() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From Android M on, Settings.System.canWrite decides; earlier versions have no such runtime
     * check, so true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE blocks the
     * ringtone entry and setRingtone's ringtone path.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without the menu item, showProgress records the request so onCreateOptionsMenu starts the
     * spinner when the refresh item appears.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.showProgress = false;
        }
        else {
            this.showProgress = true;
        }
    }

    /**
     * Puts the bar at 0 and the label at 0:00; used when the service reports Stopped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * showProgress is cleared either way, so a spinner requested before the menu existed is also
     * cancelled.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.showProgress = false;
    }

    /**
     * Looks the seek bar up fresh on each call, since onStop clears it. When the service holds
     * this playlist and is prepared, the bar's max is the duration and the position and both time
     * labels are set. The one-second progress loop starts while playing. A listener seeks when the
     * user drags. With any other service state the bar is disabled.
     */
    private void updatePlaybackUi() {
        this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if ((this.audioService != null) && this.isPlayingOurPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is only filled when no title view is cached, which playTrack and
                    // onStop arrange by clearing it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    final int currentTime = this.audioService.getPosition();
                    final String currentTimeText;
                    if (currentTime != -1) {
                        this.seekBar.setProgress(currentTime);
                        currentTimeText = TimeFormatter.format(currentTime);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    this.setCurrentTimeText(currentTimeText);
                    final int totalTime = this.audioService.getDuration();
                    // A duration of -1 shows 0:00; e.g. 125000 ms would be formatted by
                    // TimeFormatter.
                    this.setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && (Audio230282.this.audioService != null)) {
                            if (Audio230282.this.isPlayingOurPlaylist()) {
                                // The label follows the drag always, but seeking is applied only
                                // while the service still holds this list.
                                Audio230282.this.audioService.seekTo(progress);
                            }
                            Audio230282.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar arg0) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Sets the current playlist in the manager and asks the manager service to write
     * Audio230282_playlist.json. Runs after each load and from onStop while the list is
     * expandable.
     */
    private void savePlaylistAsync() {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.action.SAVE", null, this, Audio230282_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230282_playlist.json");
        Audio230282_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Both icons follow the stored preferences rather than the live playlist objects.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleModeSetting());
        this.updateRepeatIcon(this.getRepeatModeSetting());
    }

    @Override
    public final void onItemClick(final int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0) {
            return;
        }
        this.playTrack(itemIndex);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    // Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int itemIndex) {
        // Each entry's item id is the playlist index, so onContextItemSelected can look the item
        // up again; an invalid index gives an empty menu.
        if ((this.playlist != null) && this.playlist.isValidIndex(itemIndex)) {
            final AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check setRingtone makes
            // later.
            if (this.ringtoneAllowed && this.hasPhoneRadio()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio230282_activity_title);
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
        // Asks the shared checker with the "material" key.
        return Audio230282.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings page opened by requestWriteSettings. If access now exists and
     * a request is pending, it continues through the storage permission path; otherwise the
     * pending pair is dropped. Every code still reaches super.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSystemSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingRingtoneType != -1)) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the whole playlist to the service and plays the local current index, or 0 with no
     * list. Pause and stop just send the service's actions. Prev and next go through the service
     * when it holds this list; otherwise they move the local index and redraw. Shuffle toggles
     * between its two modes; repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                        this.audioService.getClass());
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                        (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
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
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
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
                if (this.isPlayingOurPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored setting, not the playlist, so it works before any
                // playlist exists.
                if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
                switch (repeatMode) {
                    case OFF: {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the playlist index set in onCreateContextMenu, and -1 means no item, which
     * goes to super. Group 6 starts the track info lookup through dialog 3. Every other group is
     * dispatched by number.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent sendIntent = null;
                boolean changed = false;
                // Cases 11 to 19 that use "break groups" leave both switches and end at the final
                // return true, skipping the analytics calls. A plain break in cases 11, 14 and 15
                // ends only the inner switch and reaches the analytics calls instead.
                groups:
                switch (groupId) {
                    case 1: {
                        if (this.ringtoneAllowed) {
                            // With write-settings access the storage permission step runs next.
                            // Without it the user is sent to the settings page first, and
                            // onActivityResult resumes from there.
                            if (this.canWriteSystemSettings()) {
                                this.setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationAllowed) {
                            if (this.canWriteSystemSettings()) {
                                this.setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmAllowed) {
                            if (this.canWriteSystemSettings()) {
                                this.setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.shareAllowed) {
                            if (this.playlist != null) {
                                final AudioItem shareItem = this.playlist.getItem(itemId);
                                if (shareItem != null) {
                                    final String trackText = this.describeTrack(shareItem);
                                    // An empty description falls back to "listening to" plus the
                                    // app label chosen by themeIndex.
                                    final String shareText = (trackText.length() == 0)
                                        ? this.getString(R.string.listening_to, AppColors.getLabel(this, this.themeIndex))
                                        : trackText;
                                    sendIntent = new Intent("android.intent.action.SEND");
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // Without an intent the case breaks out and the method still returns
                            // true at the end.
                            if (sendIntent != null) {
                                this.startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        switch (groupId) {
                            // Download with autoplay through the bound cache service, or by
                            // starting AudioCacheService with a DOWNLOAD intent when it is not
                            // bound. Live, uncacheable or missing items do nothing.
                            case 11: {
                                if (this.playlist != null) {
                                    final AudioItem item2 = this.playlist.getItem(itemId);
                                    if ((item2 != null) && item2.isCacheable() && !item2.type.isLive()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(item2.uri, false, true);
                                            break;
                                        }
                                        final Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item2.uri);
                                        downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                }
                                break groups;
                            }
                            // Same as case 11 but without autoplay, and returning at once instead
                            // of reaching the analytics calls.
                            case 12: {
                                if (this.playlist != null) {
                                    final AudioItem item2 = this.playlist.getItem(itemId);
                                    if ((item2 != null) && item2.isCacheable() && !item2.type.isLive()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(item2.uri, false, false);
                                            return true;
                                        }
                                        final Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item2.uri);
                                        downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Cancelling a download needs the bound cache service; there is no
                            // intent fallback.
                            case 13: {
                                if ((this.playlist != null) && (this.cacheService != null)) {
                                    final AudioItem item2 = this.playlist.getItem(itemId);
                                    if (item2 != null) {
                                        this.cacheService.cancelDownload(item2.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            // Both groups play the chosen row through playTrack.
                            case 14:
                            case 15: {
                                this.playTrack(itemId);
                                break;
                            }
                            // Pause applies only to the row that is current in the list the
                            // service plays; other rows do nothing.
                            case 16: {
                                if ((this.audioService != null) && (this.playlist != null)
                                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            // Stop follows the same rule as pause: only the service's current row
                            // of this list.
                            case 17: {
                                if ((this.audioService != null) && (this.playlist != null)
                                    && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            }
                            // Restart: the current row is sought to 0 and its cache version reset
                            // to 0; any other row only has its version reset, and only with a
                            // cache service. The list is redrawn when something changed.
                            case 18: {
                                if ((this.audioService != null) && (this.playlist != null)) {
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startIndex = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemVersion(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (this.cacheService != null) {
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
                            // Deletes the cached file through the bound service, or by starting
                            // AudioCacheService with a DELETE intent when unbound.
                            case 19: {
                                if (this.playlist != null) {
                                    final AudioItem item2 = this.playlist.getItem(itemId);
                                    if (item2 != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(item2.uri);
                                            return true;
                                        }
                                        final Intent removeIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        removeIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item2.uri);
                                        this.startService(removeIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            }
                            default:
                                // Groups not handled here go to the base activity.
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (this.playlist != null) {
                // Track info: storing pendingItem and showing dialog 3 makes onPrepareDialog start
                // the lookup.
                final AudioItem item2 = this.playlist.getItem(itemId);
                if (item2 != null) {
                    item2.type.isLive();
                    this.pendingItem = item2;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the controls and list, restores dialog and title state, then obtains the playlist.
     * When nothing needs expanding it is built at once from the resource arrays. Otherwise the
     * manager is asked to load the saved JSON. If the manager is already loading, only the flags
     * and the spinner are restored and the activity waits for its broadcast. Finally volume keys
     * are tied to music, the banner loads and the theme colors apply.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio230282_activity_title);
        // The music_controls stub is inflated with the shared music_controls layout, and hidden
        // when inflation gives no view.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so layout can skip measuring it
        // on each update.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only the first creation of this instance picks a default; the field is never reset to
        // -1.
        if (this.themeIndex == -1) {
            this.themeIndex = AppColors.getDefaultColor(this);
        }
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted; it forces a fresh playlist load
            // with max age 0 below.
            if (this.pendingItem != null) {
                showTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.firstCreate = ((savedInstanceState == null) ? true : false);
        if (!Audio230282_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio230282_track_types,
                R.array.Audio230282_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. While an info dialog is shown or pending, the age limit
                // drops to 0.
                long expireDelay = 86400000L;
                if (this.showingTrackInfo || showTrackInfo) {
                    expireDelay = 0L;
                }
                this.loadPlaylist(expireDelay);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230282/playlist_712534_617121_230282";
                final Playlist.PlaylistExpander loaded = expander.fromResources(this,
                    R.array.Audio230282_track_files,
                    R.array.Audio230282_track_titles,
                    R.array.Audio230282_track_descriptions,
                    R.array.Audio230282_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleModeSetting();
                loaded.repeatMode = this.getRepeatModeSetting();
                loaded.className = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // On a fresh launch while loading, the flags that saved state would otherwise restore
            // are computed again from the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230282_track_types,
                    R.array.Audio230282_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio230282_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's text color; onToolbarSwatchReady may later apply a
        // swatch color instead.
        this.applyColorTheme(-1);
    }

    /**
     * Dialog 2 shows the track details and is filled in onPrepareDialog. Dialog 3 is an
     * indeterminate progress dialog whose cancel also cancels the lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }
            case 3: {
                final ProgressDialog gettingInfo = new ProgressDialog(this);
                gettingInfo.setMessage(this.getString(R.string.getting_track_info));
                gettingInfo.setIndeterminate(true);
                gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cleanup runs only when a lookup exists. removeDialog(3) discards the
                        // cached dialog so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingInfo;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Removes share unless shareActionVisible is set and refresh unless needRefreshAction is set.
     * Keeping refresh stores its item, so a spinner request recorded in showProgress can start
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showProgress) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker, cancels any info lookup and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.blinker.stop();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll position and re-expands the
     * files. Repeat entries count as handled only with a playlist, and the shuffle entries never
     * set handled, so those also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackPosition();
                this.expandPlaylistFromFiles();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // With a prepared service, the text is listening_to with the now-playing text (skipped
            // when it is the no_track string), followed by the current item's uri. Otherwise the
            // local current item is described. An empty result uses the app label for themeIndex.
            case R.id.share: {
                String trackText = "";
                if ((this.audioService != null) && this.audioService.isPrepared()) {
                    final String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                        && !title.equals(this.getString(R.string.no_track))) {
                        trackText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    trackText = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = this.getString(R.string.listening_to, AppColors.getLabel(this, this.themeIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", trackText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The scroll position is saved each time the screen leaves the foreground, so
     * refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each optional field's heading, divider and text show only when the text is
     * non-empty. For dialog 3, a lookup is chosen: stream metadata for live items, unless that uri
     * failed last time; asset info for asset items; file info for the rest. Without a pending item
     * dialog 3 is removed instead.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                        ? this.trackInfoTitle
                        : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is restored only when a description is shown, posted so
                        // it runs after the view is laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem requestedItem = this.pendingItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLive()) {
                    // A live uri that failed last time goes straight to empty details without a
                    // new lookup.
                    if (this.isNewBadHtml(requestedItem.uri)) {
                        this.pendingItem = requestedItem;
                        final StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                showTrackInfo(requestedItem, info);
                            }

                            @Override
                            public void onTrackInfoError(final String item, final Exception e) {
                                // Records the failing uri before showing empty details, so the
                                // next request for it skips the lookup.
                                lastBadHtml = requestedItem.uri;
                                showTrackInfo(requestedItem, TrackInfo2.empty());
                            }
                        });
                        this.infoTask = streamTask;
                        streamTask.execute(new String[] { requestedItem.uri });
                        return;
                    }
                    this.showTrackInfo(requestedItem, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = requestedItem;
                final TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final TrackInfo2 info) {
                        showTrackInfo(requestedItem, info);
                    }

                    @Override
                    public void onTrackInfoError(final String item, final Exception e) {
                        showTrackInfo(requestedItem, TrackInfo2.empty());
                    }
                };
                if (requestedItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.infoTask = assetTask;
                    try {
                        final String fileName = requestedItem.uri;
                        final String dir = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset path is folder + "/" + uri, e.g. folder "audio" and uri "a.mp3"
                        // give "audio/a.mp3"; a null or empty folder uses the uri alone.
                        final String pathName = ((dir != null) && !"".equals(dir)) ? dir + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(pathName) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(requestedItem, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final FileInfoTask fileTask = new FileInfoTask(fileListener);
                this.infoTask = fileTask;
                fileTask.execute(new String[] { requestedItem.uri });
                return;
            }
            // No pending item, for example after a cancel: the progress dialog is removed on a
            // later pass of the handler.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored modes; any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                final MenuItem item = submenu.findItem(this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu2 = repeatItem.getSubMenu();
            if (submenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatModeSetting();
                int id2 = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id2 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id2 = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item2 = submenu2.findItem(id2);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match those from setRingtoneWithPermission. A grant sets the stored item as
     * that sound kind, while a denial or an empty result array sets nothing. The pending pair is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Expandable lists are refreshed on return. An EXPANDED status re-expands from files, a SAVED
     * status reloads the JSON with a 24-hour age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio230282_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylistFromFiles();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match those read in onCreate. The scroll position is taken from the live dialog
     * only while it shows; otherwise the stored value is skipped.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.showProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service with the START action and player type 0, binds the cache service
     * and registers the three receivers, each only if not already done; onStop undoes all of it.
     * updatePlaybackUi runs now and again when the playback service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent playIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            // Receivers must be registered before the service connects, or early state and title
            // broadcasts are not delivered to this screen.
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters the receivers. Cached views are dropped so the next
     * start looks them up again, and the refresh spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio230282_PlaylistManager.isSaving(this)) {
            this.savePlaylistAsync();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A default color of -1 leaves the panel background unchanged; textColor goes to
     * applyColorTheme, where -1 again means the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int defaultColor, final int textColor) {
        if (defaultColor != -1) {
            this.toolbarColor = defaultColor;
            final LinearLayout controlsPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyColorTheme(textColor);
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
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts a playlist the manager finished loading or expanding, applies the stored modes, syncs
     * it with the service and redraws. PLAYLIST_NOT_LOADED falls back to expanding from files. An
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the screen's previous list before the swap: a service holding
                // no list, or one matching the old list, counts as ours and receives the new list
                // below.
                final boolean isOurPlaylist = (Audio230282.this.audioService != null) && (Audio230282.this.audioService.getPlaylist() == null || Audio230282.this.audioService.getPlaylist().matches(Audio230282.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio230282.this.getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleMode = Audio230282.this.getShuffleModeSetting();
                final Playlist localPlaylist = Audio230282_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    Audio230282.this.playlist = localPlaylist;
                    // The stored modes override whatever modes the loaded file held.
                    Audio230282.this.playlist.repeatMode = repeatMode;
                    Audio230282.this.playlist.shuffleMode = shuffleMode;
                    Audio230282.this.syncServicePlaylist(Audio230282.this.playlist);
                    Audio230282.this.refreshPlaylistView();
                    Audio230282.this.updateModeIcons();
                    // Writes the list straight back after a load, so the saved file carries the
                    // applied modes.
                    Audio230282.this.savePlaylistAsync();
                    if (isOurPlaylist) {
                        Audio230282.this.audioService.setPlaylist(Audio230282.this.playlist);
                        Audio230282.this.audioService.startIndex = 0;
                    }
                    Audio230282.this.updatePlaybackUi();
                    // Restores the blinking time when the service was already paused on this list.
                    if (Audio230282.this.audioService != null && Audio230282.this.isPlayingOurPlaylist() &&
                            Audio230282.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio230282.this.startBlinking();
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio230282.this.expandPlaylistFromFiles();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isOurPlaylist = (Audio230282.this.audioService != null) && (Audio230282.this.audioService.getPlaylist() == null || Audio230282.this.audioService.getPlaylist().matches(Audio230282.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio230282.this.getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleMode = Audio230282.this.getShuffleModeSetting();
                final Playlist localPlaylist = Audio230282_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    Audio230282.this.playlist = localPlaylist;
                    Audio230282.this.playlist.repeatMode = repeatMode;
                    Audio230282.this.playlist.shuffleMode = shuffleMode;
                    Audio230282.this.syncServicePlaylist(Audio230282.this.playlist);
                    Audio230282.this.refreshPlaylistView();
                    Audio230282.this.updateModeIcons();
                    if (isOurPlaylist) {
                        Audio230282.this.audioService.setPlaylist(Audio230282.this.playlist);
                        Audio230282.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio230282.this.stopRefreshProgress();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230282.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    final PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds this screen's list. STATE_CHANGED drives
     * buttons, blinking and progress, then redraws the list. POSITION_CHANGED moves the bar.
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio230282.this.isPlayingOurPlaylist()) {
                if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                    intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name makes valueOf throw, so the service must
                    // send a PlaybackState name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            Audio230282.this.resetProgress();
                            Audio230282.this.updatePlayButtons(false);
                            Audio230282.this.stopBlinking();
                            // After a stop the title is blanked, unless it is null or already
                            // shows the no_track string.
                            if (Audio230282.this.statusText != null && !Audio230282.this.statusText.equals(Audio230282.this.getString(R.string.no_track))) {
                                Audio230282.this.setTrackTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            Audio230282.this.updatePlaybackUi();
                            Audio230282.this.updatePlayButtons(true);
                            Audio230282.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            updatePlayButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    final RecyclerView.Adapter listAdapter = Audio230282.this.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio230282.this.seekBar != null) {
                        // A missing extra moves the bar to 0.
                        final int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                        Audio230282.this.seekBar.setProgress(seekPosition);
                        Audio230282.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked while the
                    // service is stopped and the title does not already show no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio230282.this.getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitleText(nowPlayingText);
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }
}
