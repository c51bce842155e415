/*
 * Runs a playlist screen for bundled audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and drives a bound AudioService by sending it start intents for play, pause, stop,
 * previous and next. Progress reaches the screen in two ways: a once-per-second poll of the
 * service, and broadcasts handled by AudioServiceReceiver; both keep the seek bar, time labels,
 * title and play/pause buttons in step. Loading, expanding and saving the playlist are delegated
 * to Audio230303_PlaylistManager, which reports back through broadcasts to
 * PlaylistManagerReceiver, and the playlist object itself passes through that manager's static
 * current-playlist slot. Shuffle and repeat modes persist in a named preferences file, while list
 * scroll and playback position go to the activity's own preferences. Services are bound and
 * receivers registered in onStart, and all of them are released in onStop.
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
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.RepeatMode;
import com.torlavo.kpopringtones.notificationskpopmobile.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Shows an audio player with a seek bar and play buttons.
 */
public class Audio230303
extends AndromoActivity
implements
View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Found in onCreate. Several methods call getAdapter() on it without a null check, so they
     * rely on onCreate having already run.
     */
    protected RecyclerView recyclerView;
    /**
     * refreshList() uses it to restore the saved scroll row. savePlaybackState() uses it to read
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the last toolbar swatch color that was not -1. onToolbarSwatchReady paints the
     * controls layout with it.
     */
    private int toolbarColor;
    
    /**
     * -1 means unset. onCreate replaces it with AppColors.getDefaultColor(), and both share
     * fallbacks pass it to AppColors.getLabel() to build the default text.
     */
    int iconResId = -1;
    
    /**
     * Shared by every instance. isParentReachable() asks it, with the "material" key, whether a
     * parent screen can be reached from here.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Lower-cases "Audio" and appends the suffix, so it always yields "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
    
    // Restore state variables
    private boolean initialSync;
    /**
     * Set when the system asks for a retained non-configuration instance. Cleared again in every
     * onPause.
     */
    private boolean retainingInstance;
    
    // Dynamic context menu intent request code
    private int pendingRequestCode = -1;
    // Index of pending track, if any, to set as a new ringtone after
    // a permission request has been resolved.
    private int pendingTrackIndex = -1;

    // Preferences
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * showToast() reuses this single Toast. A new message replaces the text of the toast already
     * on screen instead of queuing a second one.
     */
    private Toast toast = null;
    
    /**
     * Replaced by applyToolbarColors(). Tints the active controls, the time labels, and the
     * shuffle and repeat icons when their mode is on.
     */
    private int colorAccent = -536870913;
    /**
     * Tints the shuffle and repeat icons when their mode is off. It equals colorAccent unless the
     * toolbar theme resolves, in which case ThemeUtils.getInactiveColor() derives it from
     * colorAccent.
     */
    private int colorInactive = -536870913;
    
    /**
     * Null until the options menu is built, and also whenever the refresh action is removed. While
     * it is null, showRefreshProgress() records the request in startProgressWhenReady instead of
     * expanding it.
     */
    private MenuItem refreshMenuItem;

    // Load playlist
    private Playlist playlist;
    
    // Playlist methods flags
    private boolean playlistExpandable;
    /**
     * Remembers a refresh-progress request made before the menu item existed; onCreateOptionsMenu
     * replays it. It is saved in the instance state so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it when the track
     * resources form an expandable playlist.
     */
    private boolean needRefreshAction;
    
    /**
     * These three flags gate two things: which context-menu entries are added, and whether a
     * chosen entry acts. The ringtone entry additionally needs isPhoneAvailable().
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    
    /**
     * Gates the per-track share entry in the context menu and its handling.
     */
    private boolean shareEnabled = false;
    /**
     * Gates the share item of the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = false;
    
    // Get track info
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2. It is kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The description's vertical scroll offset. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it after layout, and showTrackInfo() resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * showTrackInfo() fills these track-info strings. They are saved in the instance state so
     * dialog 2 can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. When it is non-null at save time it is stored, and
     * onCreate then treats track info as pending and reloads the playlist at once.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasChangedHtml() compares a live item's uri with this value. When they are equal, no stream
     * metadata is fetched and an empty info dialog is shown instead.
     */
    volatile String lastBadHtml;
    
    // Sync cache status
    private CacheSyncTask cacheSyncTask;

    // Control play/pause status
    private SeekBar seekBar;
    /**
     * Looked up lazily. playTrack() and onStop() set it to null, so the next setTrackTitle() or
     * updatePlayerUi() looks it up again from the current layout.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setCurrentTimeText(). The blink runnable and stopBlinking() do nothing
     * until this lookup has happened.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons()
     * decides which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Taken from the binder in audioConnection. It is null before binding and after onDestroy,
     * which is why nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. The
     * null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound;
    /**
     * Set whenever bindService is called and cleared in onStop. It stops onStart from binding a
     * second time while the first connection callback is still on its way.
     */
    private boolean bindRequested;
    
    /**
     * The ringtone and playlist receivers follow the same lifecycle as audioServiceReceiver:
     * registered once in onStart, released in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Taken from the binder in cacheConnection. While it is null, the cache menu actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService cacheService;

    /**
     * Set on connect and cleared on disconnect or in onStop, so onStart knows whether to bind
     * again.
     */
    private boolean cacheServiceBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask pendingTask;

    // Blinks the elapsed time while playback is paused
    private boolean blinkOn = false;
    /**
     * Each run flips the elapsed-time label. Starting with blinkOn false, the first run hides the
     * label and sets blinkOn true, so the second run shows it again, and so on while the timer
     * runs.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * A Handler made with no looper argument attaches to the thread that constructs the activity,
     * which is the main thread. showTrackInfo() and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    // The last display rotation the system had taken.
    private int displayRotation = -1;

    // Updates the seek bar and elapsed time once per second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position straight from the service. A position of -1 shows "0:00" and
            // still passes -1 to the seek bar.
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
                    // It re-posts itself 1000 ms later only while the service reports playing, so
                    // the loop ends on its own at pause or stop. updatePlayerUi() must start it
                    // again afterwards.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio230303.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The last title passed to setTrackTitle(), kept even when the view is missing. It is saved in
     * the instance state, and AudioServiceReceiver compares it with the "no track" string to
     * decide whether to clear the title.
     */
    private String statusText;

    /**
     * Builds share text for one item: the title, then album, artist and year inside parentheses,
     * each added only when non-empty and joined by ", ", then the uri when hasUrl() is true. For
     * example, title "Song", no album, artist "Band", year "1999" and a url give "Song (Band,
     * 1999) " followed by the uri. The tag always goes through the listening_to format, so a null
     * item still yields that format with an empty tag.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String tag = "";

        // Sanity checks
        if (audioItem != null) {
            String title = audioItem.title;
            // With no title, the uri is used on its own, and album, artist and year are not added.
            if (title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    tag = audioItem.uri;
                }
            } else {
                tag = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of the three fields is present.
                // For instance, only a year gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    tag += " (";
                    if (hasAlbum) {
                        tag += album;
                        if (hasArtist) {
                            tag += ", " + artist;
                        }
                        if (hasYear) {
                            tag += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            tag += artist;
                            if (hasYear) {
                                tag += ", " + year;
                            }
                        } else if (hasYear) {
                            tag += year;
                        }
                    }
                    tag += ")";
                }
                // A space separates the uri from the text before it only when that text is not
                // empty.
                if (audioItem.hasUrl()) {
                    if (tag.length() > 0) {
                        tag += " ";
                    }
                    tag += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, tag);
    }
    
    /**
     * Checks for the external storage write permission and asks for it if
     * needed; sets the track as a ringtone once the permission is there.
     * @param requestCode   The request code to use for the permission result.
     * @param position      The track position.
     */
    private void setAsRingtoneWithPermission(int requestCode, int position) {
        // Save this here in case we get an activity result callback
        // after a permission request.
        pendingRequestCode = requestCode;
        // Both pending values are set before any request starts. The rationale dialog reads
        // pendingRequestCode when it asks for the permission, and onRequestPermissionsResult reads
        // pendingTrackIndex to know which track to set.
        pendingTrackIndex = position;
        
        // Check if we already have the permission we need. If so, just
        // go with it.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            
            // We do not have permission, so ask for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale is due, so the system request is made only after the user confirms.
                // Choosing cancel, or dismissing the dialog, drops the pending track.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener
                    = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Passes pendingRequestCode so onRequestPermissionsResult can map the
                            // answer back to ringtone, notification or alarm.
                            ActivityCompat.requestPermissions(Audio230303.this,
                                new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener
                    = new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                
                showConfirmDialog(message,
                    onClickListener,
                    onCancelListener);
                
            } else {
                // No rationale is needed, so the permission is requested directly. The answer
                // arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                requestCode);
                // We are now waiting for onRequestPermissionsResult().
            }
            
        } else {
            // The permission is already held. Request codes 1, 2 and 3 map to the ringtone,
            // notification and alarm types. Any other code sets nothing but still clears the
            // pending values below.
            switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_ALARM_PERMISSION:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Walks the playlist in the background and reconciles each track's cache record. It clears
     * stale flags, starts queued auto-downloads, and sets PLAYING, STREAMING, PAUSED or STOPPED
     * from the audio service. onPostExecute redraws the list only if something changed. The
     * activity field must be assigned before execute(), because doInBackground reaches the
     * playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio230303 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            
            // Need some data to work on
            if (playlist == null || activity.cacheService == null) {
                // With no playlist or no cache service there is nothing to reconcile, so the task
                // reports no change.
                return new Boolean(changed);
            }
            
            // removeCached holds whether caching is enabled. The flag test below keeps a flag only
            // when it is true.
            boolean removeCached = CachePreferences.isCacheEnabled();
            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
            
            if (activity.audioService != null) {
                // The current track only counts when the service is playing this same playlist.
                // Otherwise items are compared with AudioItem.empty().
                boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem trackItem = isCurrentPlaylist? activity.audioService.getCurrentItem():
                        AudioItem.empty();
                final int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount; ++i) {
                    // Cancellation is checked before each item, so cancel(true) in onStop ends the
                    // walk part-way through.
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentTrack = item.matches(trackItem);
                        
                        // Handle track regardless of whether it current or not
                        if (activity.cacheService.contains(url)) {
                            // Clear the flag unless the cached file is kept and still exists
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // The flag survives only when caching is on, the url is non-empty and
                            // the file at getFilePath(url) still exists. For example, with caching
                            // enabled but the cached file deleted, the flag is cleared and changed
                            // becomes true.
                            if (cacheItem.flagged
                                && !(removeCached
                                && activity.cacheService != null
                                && url != null && url.length() > 0
                                && (new File(activity.cacheService.getFilePath(url))).exists())) {
                                activity.cacheService.setFlag(url, false);
                                changed = true;
                            }
                            
                            // Auto-download: queue any cache-able item
                            CacheItem.CacheState state = cacheItem.state;
                            // Only records in the QUEUED state are downloaded, and only for items
                            // that are cacheable and not live.
                            if (autoDownload
                                && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()
                                    && !(item.type.isLive())) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                                // Item isn't playing any more so update status.
                                if (!isCurrentPlaylist
                                    || !isCurrentTrack) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        
                        // Handle only the played item as current
                        if (isCurrentPlaylist
                            && isCurrentTrack) {
                            // For the current track, the record becomes STREAMING or PLAYING while
                            // the service plays, or PAUSED while it is paused. In any other
                            // service state the record is left as it is.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // No service
                final int itemCount = playlist.size();
                // Without the audio service only the flag cleanup runs; playback states stay as
                // they are.
                for (int i = 0; i < itemCount; ++i) {
                    if (isCancelled())
                        break;
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.flagged
                                && !(removeCached
                                && activity.cacheService != null
                                && url != null && url.length() > 0
                                && (new File(activity.cacheService.getFilePath(url))).exists())) {
                                activity.cacheService.setFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // The changes affect only status flags so a simple view refresh will do
            Boolean changed = (Boolean) result;
            if (!isCancelled()
                && changed
                && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    // notifyDataSetChanged() redraws every row from the adapter's current data.
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    /**
     * Validates the request, then hands the work to SetRingtoneService. External storage must be
     * mounted and the playlist and item must exist; live streams are refused, and the plain
     * ringtone type needs a device with phone functions. Each refusal shows a long Toast that
     * names the reason. On success the item, the playlist folder and the ringtone type travel as
     * extras, and the service's outcome broadcasts go to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null, which ends in the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        // getRingtoneTypeName() throws for any type other than the three
                        // RingtoneManager types, so callers must pass only those.
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Do not allow ringtones on devices that do not support
                    // phone functions, such as some tablets.
                    if (!isPhoneAvailable()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // The item is put into the intent as an extra, so it must be Parcelable or
                    // Serializable.
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM",
                        item);
                    setRingtoneIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    setRingtoneIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }
    
    // Starts playing the track at the given position.
    private void playTrack(int itemId) {
        // The playlist's current index moves even when no service is bound. A later press of play
        // then starts from this track.
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        int position = itemId;
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (playlistAdapter != null) {
            // The item is read through the adapter. With no adapter, or no item at that position,
            // nothing is played.
            trackItem = (AudioItem) playlistAdapter.getItem(position);
        }
        
        if (trackItem != null
            && audioService != null) {
            // The service receives this playlist before the play intent, so the TRACK_INDEX extra
            // is read against it. startIndex and autoplay are reset first.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            // Playback starts through startService with the service's own play action. A started
            // service keeps running after this activity unbinds.
            Intent actionIntent = new Intent(audioService.getPlayAction(),
                null, this,
                audioService.getClass());
            actionIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
            startService(actionIntent);
            
            // Clear the title view so it gets looked up again.
            trackTitleView = null;

            // If audio service is not bound to us yet, also bind it.
            if (!serviceBound) {
                // If the service is not bound yet, bindRequested stops onStart from binding again,
                // and the connection callback will refresh the UI. If it is bound, the UI is
                // refreshed now.
                bindRequested = true;
                bindService(actionIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shows the current time, looking up the view if needed.
     * @param text  The current time formatted as a string.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows the total time, looking up the view if needed.
     * @param text  The total time formatted as a string.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return getString(typeNameResId);
    }
    
    private void setTrackTitle(String title) {
        // Update the value in local variable even if view is not ready.
        statusText = title;
        // Looked up here because playTrack() and onStop() drop the cached reference.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. It seeds
     * the manager with an empty expander playlist that carries the saved shuffle and repeat modes.
     * Then it starts the EXPAND action and turns on the refresh progress. The result comes back to
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio230303_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230303/playlist_712534_617121_230303";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        
        Playlist expandedPlaylist = expander.build();
        // The starting playlist reaches the manager through its static slot before the service
        // starts. The intent itself carries only resource ids and the file name.
        Audio230303_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio230303_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio230303_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio230303_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio230303_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230303_playlist.json");
        // SAVE_AFTER_EXPANDING is set to true, and the file name is the same
        // Audio230303_playlist.json that loadPlaylistService() and savePlaylist() use.
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        
        startService(intent);
        
        showRefreshProgress();
    }
    
    /**
     * Binds the playlist to the RecyclerView: it creates the adapter on the first call and swaps
     * in the playlist on later calls. It then scrolls to the saved row and, on a fresh start, may
     * begin playback. Before onCreate has found the RecyclerView, it does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio230303));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        
        // getPreferences() returns the activity's own file, separate from getPrefs().
        // savePlaybackState() writes listIndex there, and 0 is used when the key is absent.
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // Sync with the last played track
        if (initialSync
            && playlist != null
            && audioService != null) {
            // Start playback if the service is stopped, or paused on a
            // different playlist.
            boolean isRestoredPlaylist = playlist.matches(audioService.getPlaylist());
            // For example, a service paused on another playlist starts track 0 here, while a
            // service paused on this restored playlist stays paused.
            if (audioService.isStopped()
                || (audioService.isPaused() && !isRestoredPlaylist)) {
                playTrack(0);
            }
            // Cleared here so audioConnection does not repeat the same start.
            initialSync = false;
        }
    }

    /**
     * The named file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the file
     * getPreferences() returns, which holds scroll and playback position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity",
            MODE_PRIVATE);
    }
    
    /**
     * Reads the stored repeat-mode name, defaulting to OFF. RepeatMode.valueOf() returns a
     * constant or throws, never null, so the fallback to the playlist, then the service, then OFF
     * runs only when getPrefs() returns null. A stored name that is not a constant makes valueOf
     * throw IllegalArgumentException.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences state = getPrefs();
        
        if (state != null) {
            repeatMode = RepeatMode.valueOf(
                state.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Works like getSavedRepeatMode(), with the key PLAYLIST_MODE and the default SEQUENTIAL. Its
     * fallback likewise runs only when getPrefs() returns null.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences state = getPrefs();
        
        if (state != null) {
            shuffleMode = ShuffleMode.valueOf(
                state.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the scroll row, the playback state name and the current index in the activity
     * preferences using commit(), which writes synchronously. It is called from onPause and before
     * a refresh. Nothing is saved while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition() returns -1 when no row is fully visible,
            // and that case is stored as row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    
                    // Save current state if available
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    // Check if the current service has this playlist loaded.
    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a playlist that matches this one, whether that playlist is
        // playing, paused or stopped. Seeking, the previous and next buttons, the pause button and
        // the receivers' UI updates are all gated on it.
        return (audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist()));
    }

    // System settings can always be written before Android 6.0.
    private boolean canWriteSettings() {
        boolean result = true;
        // From Android 6.0 (API 23), writing system settings needs a special grant that
        // Settings.System.canWrite() reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out. A
        // false result hides the ringtone entry and makes setAsRingtone() refuse the ringtone
        // type.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item as a progress view if the menu exists. Otherwise it defers the
     * request to onCreateOptionsMenu through startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears any deferred request, so a later menu build will not bring the progress view
     * back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Looks up the seek bar again on every call and enables it only when the service holds this
     * playlist. When the service is prepared, it sets the maximum to the duration, sets the
     * progress and both time labels, fills the title if its view is missing, and starts polling if
     * playback is running. It is called from onStart, from the connection callback, from
     * playTrack() and from the receivers.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null
                || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    // Update the seek bar and the elapsed time
                    int position = audioService.getPosition();
                    String timeText = "0:00";
                    // A position of -1 shows 0:00 with the bar at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    
                    // We also want to show maximum time as text
                    int duration = audioService.getDuration();
                    timeText = "0:00";
                    // A duration of -1 likewise shows 0:00 for the total time.
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeText);
                    
                    // The updater stops itself when playback stops, so posting it here is what
                    // resumes polling after a pause or a new binding.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // A service that is not prepared yet shows an empty bar.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                        // Only user drags seek. Progress set by code, such as from the updater or
                        // the receivers, does not loop back into seekTo().
                        if (fromUser) {
                            if (audioService != null) {
                                // Dragging while another playlist is active moves only the label,
                                // not playback.
                                if (Audio230303.this.isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                // Also set the playing status
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    
    /**
     * Puts the current playlist into the manager's static slot, then asks the manager to write
     * Audio230303_playlist.json. The slot is filled before the service starts because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.action.SAVE",
            null, this,
            Audio230303_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230303_playlist.json");
        
        Audio230303_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    // Matches the new playlist's current track with the service and hands
    // the playlist to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over without any index matching or state copying.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // isEqualTo() is checked against the playlist field, and callers assign newPlaylist
                // to that field first. When it holds, the index is left as it is and only the
                // state and the handover below happen.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Bail out on disparate playlists
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri. For example, if the playing
                    // track sits at index 2 of the new playlist, that becomes its current index;
                    // if the track is not found, the index stays as it was.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                        audioService.getCurrentItem())) {
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null) {
                            serviceIndex = newPlaylist.indexOf(serviceCurrent);
                            if (serviceIndex == -1) {
                                // Try looking by exact location matching
                                serviceIndex = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist takes on the service's playback state, such as Paused or
                // Playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up with the new playlist, and startIndex is reset, in every path
            // that reaches here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Shows the elapsed time steadily.
    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
        // forces the label visible, because the timer may have stopped during an invisible phase.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the elapsed time.
    private void startBlinking() {
        // Starts the blink runnable through BlinkTimer; stopBlinking() or onDestroy stops it.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then puts both the bar and the elapsed label
     * back at zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Set repeat and shuffle indicators
    private void updateModeIcons() {
        // Both icons follow the saved preferences, not the playlist or service fields.
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }
    
    /**
     *  Implemented as required by PlaylistAdapter.ItemClickListener.
     */
    @Override
    public void onItemClick(int position) {
        // A negative position is ignored. Any other position starts that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Context menu extension.
     * Implemented as required by PlaylistAdapter.ContextMenuListener.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id and a CONTEXT_MENU_GROUP constant as
        // its group id, and onContextItemSelected reads both back. An invalid position or a
        // missing playlist adds no entries.
        if (playlist == null
            || !playlist.isValidIndex(position)) {
            return;
        }
        
        AudioItem trackItem = playlist.getItem(position);
        // Track info is offered only for a real item. A null item still gets the action entries,
        // under a generic header.
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // Each remaining entry is added only when its flag is on.
        if (ringtoneEnabled
            && isPhoneAvailable()) { // ringtone type available only on phones
            menu.add(CONTEXT_MENU_GROUP_RINGTONE,
                position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION,
                position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM,
                position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE,
                position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230303_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean renderCustomWindowColor = false;
        return renderCustomWindowColor;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The activity_000_classes array lists the class names that the base class treats as
        // parents.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetailActivity = false;
        return isDetailActivity;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Asks for the write-settings grant, which a user gives on a system settings screen. After a
     * confirm dialog, it opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50.
     * onActivityResult then resumes from the pending fields and moves on to the storage-permission
     * step.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // There's no telling whether the result will be positive or negative,
        // so save everything here for later.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener
            = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Let the user grant the permission in the system settings.
                        Intent permissionIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the settings page for this app only.
                        permissionIntent.setData(Uri.parse("package:"
                            +"com.torlavo.kpopringtones.notificationskpopmobile"));
                        startActivityForResult(permissionIntent,
                            REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener
            = new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        
        showConfirmDialog(message,
            onClickListener,
            onCancelListener);
    }
    
    /**
     * Request codes for the storage permission. Each one identifies the target ringtone type and
     * comes back in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    
    /**
     * Context-menu group ids: the group chooses the action, while the item id carries the track
     * position.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Cache actions are matched as this base plus 1 to 9: 11 and 12 download, with AUTOPLAY true
     * on 11's intent path; 13 cancels a download; 14 and 15 play; 16 pauses; 17 stops; 18 resets;
     * 19 deletes the cached file.
     */
    private static final int CONTEXT_MENU_GROUP_CACHING_BASE = 10;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome is read from canWriteSettings() rather than from resultCode. If the grant is
        // present and a track is pending, the storage-permission step runs next; otherwise the
        // pending values are dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
        // A null view is ignored before the id switch.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
        // Hands the playlist to the service and asks it to play the playlist's current index, or
        // index 0 when there is no playlist, with player type 0.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent actionIntent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
                actionIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                    playlist != null? playlist.getCurrentIndex():
                    0);
                actionIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                    0);
                startService(actionIntent);
                
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getPauseAction(),
                    null, this,
                    audioService.getClass());
                startService(actionIntent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(),
                    null, this,
                    audioService.getClass());
                startService(actionIntent);
            }
            break;
        case R.id.prev:
            // When the service holds this playlist, the service steps back. Otherwise only the
            // local cursor moves and the list is redrawn, and the next press of play starts from
            // there.
            if (isCurrentPlaylistPlaying()) {
                Intent actionIntent = new Intent(audioService.getPreviousAction(),
                    null, this,
                    audioService.getClass());
                startService(actionIntent);
            } else if (playlist != null) {
                playlist.previous();
                // Refresh the highlighted current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            // Same as previous: the service advances when it holds this playlist. Otherwise the
            // local cursor advances with reason MANUAL.
            if (isCurrentPlaylistPlaying()) {
                Intent actionIntent = new Intent(audioService.getNextAction(),
                    null, this,
                    audioService.getClass());
                startService(actionIntent);
            } else if (playlist != null) {
                Playlist.AdvanceReason advance =
                    Playlist.AdvanceReason.MANUAL;
                playlist.advance(advance);
                // Refresh the highlighted current track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.indicator_shuffle:
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved value, not the playlist
            // field, and shows a toast for the new state.
            ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                shuffleMode = ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode,
                    getString(R.string.audio_shuffle_is_off));
            }
            break;
        case R.id.indicator_repeat:
            RepeatMode repeatMode = getSavedRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
            switch (repeatMode) {
            case OFF:
                repeatMode = RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                repeatMode = RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                repeatMode = RepeatMode.OFF;
                setRepeatMode(repeatMode,
                    getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        // The item id holds the track position
        int id = item.getItemId();
        // An id of -1 does not carry a track position, so the item goes to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        switch (groupId) {
        // Remembers the item and shows progress dialog 3. onPrepareDialog reads
        // gettingTrackInfoItem to start the fetch.
        case CONTEXT_MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null) {
                    trackItem.type.isLive();
                    gettingTrackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        case CONTEXT_MENU_GROUP_RINGTONE:
            // Without the write-settings grant, the settings screen comes first. Both paths end in
            // setAsRingtoneWithPermission with the same request code and position.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(REQUEST_CODE_RINGTONE_PERMISSION, id);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, id);
                }
            }
            return true;
        case CONTEXT_MENU_GROUP_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, id);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, id);
                }
            }
            return true;
        case CONTEXT_MENU_GROUP_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(REQUEST_CODE_ALARM_PERMISSION, id);
                } else {
                    requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, id);
                }
            }
            return true;
        case CONTEXT_MENU_GROUP_SHARE:
            // Start the share activity
            if (shareEnabled) {
                // messageResId stays -1 unless a failure needs a toast, and shareIntent stays null
                // unless an item was found. Exactly one of the two outcomes follows.
                int messageResId = -1;
                String text = "";
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        text = buildNowPlayingText(trackItem);
                        // When the built text is empty, the fallback uses the app label from
                        // AppColors.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                AppColors.getLabel(this, iconResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        messageResId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    messageResId = R.string.error_no_playlist;
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                } else if (messageResId != -1) {
                    Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                }
            }
            return true;
        // Download with autoplay. An unbound cache service is started with an intent that carries
        // AUTOPLAY true. Live or non-cacheable items skip to the return; an accepted one breaks,
        // so the analytics calls at the end run.
        case CONTEXT_MENU_GROUP_CACHING_BASE + 1:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null
                    && trackItem.isCacheable()
                    && !trackItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(trackItem.uri, false, true);
                    } else {
                        // Service is not running, start it
                        Intent cacheIntent = new Intent(
                            "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                            trackItem.uri);
                        cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                            true);
                        startService(cacheIntent);
                    }
                    break;
                }
            }
            return true;
        // The same download without autoplay. This case always returns, so the analytics calls are
        // skipped.
        case CONTEXT_MENU_GROUP_CACHING_BASE + 2:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null
                    && trackItem.isCacheable()
                    && !trackItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(trackItem.uri, false, false);
                    } else {
                        // Service is not running, start it
                        Intent cacheIntent = new Intent(
                            "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                            trackItem.uri);
                        cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                            false);
                        startService(cacheIntent);
                    }
                }
            }
            return true;
        // Cancelling needs a bound cache service; there is no intent path for it.
        case CONTEXT_MENU_GROUP_CACHING_BASE + 3:
            if (playlist != null && cacheService != null) {
                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null) {
                    cacheService.cancelDownload(trackItem.uri);
                }
            }
            return true;
        // Both play cases break instead of returning, so the analytics calls run after
        // playTrack().
        case CONTEXT_MENU_GROUP_CACHING_BASE + 4:
        case CONTEXT_MENU_GROUP_CACHING_BASE + 5:
            playTrack(id);
            break;
        case CONTEXT_MENU_GROUP_CACHING_BASE + 6:
            // Pause the current track
            if (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && playlist.isPlayable(id)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent actionIntent = new Intent(audioService.getPauseAction(),
                    null, this,
                    audioService.getClass());
                startService(actionIntent);
            }
            return true;
        case CONTEXT_MENU_GROUP_CACHING_BASE + 7:
            // Stop the current track
            if (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist())
                && playlist.isPlayable(id)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent actionIntent = new Intent(audioService.getStopAction(),
                    null, this,
                    audioService.getClass());
                startService(actionIntent);
            }
            return true;
        case CONTEXT_MENU_GROUP_CACHING_BASE + 8:
            // Reset the track
            if (audioService != null
                && playlist != null) {
                boolean updated = false;
                if (playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(id)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Reset the playback position to 0
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setItemVersion(playlist.getUri(id), 0);
                    }
                    updated = true;
                } else if (cacheService != null) {
                    cacheService.setItemVersion(playlist.getUri(id), 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case CONTEXT_MENU_GROUP_CACHING_BASE + 9:
            // Deletes the cached file directly when the cache service is bound, or through a
            // DELETE intent when it is not.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(id);
                if (trackItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(trackItem.uri);
                    } else {
                        // Service is not running, start it.
                        Intent cacheIntent = new Intent(
                            "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                            trackItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break instead of returning: an accepted download with
        // autoplay, and the two play cases.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the controls, wires up the buttons and the list, restores the saved fields, and
     * then gets a playlist. If the manager is not busy, an expandable playlist is loaded from file
     * by the manager, while a fixed one is built from the resource arrays and shown at once. If
     * the manager is busy, its broadcast will deliver the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230303_activity_title);
        
        ViewStub playerViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerViewStub != null) {
            playerViewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of an
            // assigned one.
            playerViewStub.setInflatedId(View.NO_ID);
            View playerView = playerViewStub.inflate();
            if (playerView == null) {
                // If inflation gave no view, the stub is hidden so it takes no space.
                playerViewStub.setVisibility(View.GONE);
            }
        }
        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Previous button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle button
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Repeat button
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        // This lookup has no null check; the audio_main layout must contain R.id.recycler.
        // setHasFixedSize tells RecyclerView that content changes do not resize it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (iconResId == -1) {
            iconResId = AppColors.getDefaultColor(this);
        }
        
        // Restore local variables
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // This key must stay identical, spelling included, to the one written in
            // onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still pending also counts as track info being involved, which
            // changes the load below.
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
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
                // Shows the restored title at once, because the service may not report one until
                // it binds.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // True only on a fresh start. Playback may then begin once a playlist and the service are
        // both present.
        initialSync = savedInstanceState == null;
        
        // Restore playlist
        boolean playlistLoading = Audio230303_PlaylistManager.isLoading(this);
        
        // Checks whether the resource arrays describe an expandable playlist; the refresh action
        // is offered only then.
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio230303_track_types,
                R.array.Audio230303_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                
                // Reload the playlist right away while track info is involved.
                boolean autoLoad = !showingTrackInfo && !trackInfoPending;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). With track info shown or pending,
                // the age limit is 0 instead.
                long maxAgeMilliseconds = 86400000;
                if (!autoLoad) {
                    maxAgeMilliseconds = 0;
                }
                loadPlaylistService(maxAgeMilliseconds);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // saved modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230303/playlist_712534_617121_230303";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio230303_track_files,
                    R.array.Audio230303_track_titles,
                    R.array.Audio230303_track_descriptions,
                    R.array.Audio230303_track_types);

                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();
                
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, there is no saved state to restore the
            // flags from, so they are computed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230303_track_types,
                    R.array.Audio230303_track_files);
            }
            // A running expansion shows the refresh progress; the menu may pick it up later
            // through startProgressWhenReady.
            if (Audio230303_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Let the activity handle volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Content ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
        
        // Save the initial orientation
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
        if (defaultDisplay != null) {
            // Keeps the rotation the display had at creation.
            displayRotation = defaultDisplay.getRotation(); 
        }
        
        // -1 tells applyToolbarColors to read the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Colors the player controls; -1 takes the color from the toolbar theme.
     */
    private void applyToolbarColors(int color) {
        // If the theme attribute does not resolve, colorAccent keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                colorAccent = color;
            }
        } else {
            colorAccent = color;
        }
        // colorInactive starts equal to colorAccent and is dimmed only when the toolbar theme
        // resolves.
        colorInactive = colorAccent;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            colorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), colorAccent);
        }
        // Every view is looked up and null-checked, because this can run before the controls are
        // inflated.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(colorAccent);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(colorAccent);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(colorAccent);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and is filled in onPrepareDialog. Dialog 3 is the
        // indeterminate progress shown while that info is fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's rows and
                // scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            // Clearing the flag stops onSaveInstanceState from asking for the
                            // dialog to be restored.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                // Track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and clears the pending item, so it is not
                        // saved for restoration. removeDialog makes the next request build a fresh
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The user may be able to share the app contents
        if (showShareAction) {
            // Access the share item defined in menu XML
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            // Share is pinned as a visible action with its own icon.
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Setup the menu item
                if (shareMenuItem != null) {
                    // Always show it as an action
                    shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // No sharing
            menu.removeItem(R.id.share);
        }
        
        // refreshMenuItem is kept only when the refresh action applies. A progress request made
        // before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Reload ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a new banner into the same content ad layout as onCreate.
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and any info task so neither touches views after destruction. The
        // service reference is dropped here; unbinding has already happened in onStop.
        super.onDestroy();
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(),
                    null, this,
                    audioService.getClass());
                startService(actionIntent);
            }
            handled = true;
            break;
        // handled stays false for the shuffle items, so they also reach the base class.
        case R.id.shuffle_mode_off:
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
            break;
        // The repeat items take effect only when a playlist exists; otherwise they fall through to
        // the base class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // Start the share activity
            String text = "";
            // Prefers the service's now-playing text, skipping the "no track" string, and appends
            // the current item's uri. Without a prepared service, it describes the playlist's
            // current item. With neither, it falls back to the app label. For example, now-playing
            // "Song" with uri U gives listening_to("Song") plus a space and U.
            if (audioService != null
                && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null
                    && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem activeItem = audioService.getCurrentItem();
                if (activeItem != null
                    && activeItem.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += activeItem.uri;
                }
            } else if (playlist != null
                && playlist.getCurrentIndex() != -1) {
                // Show what the current playlist item is
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                    AppColors.getLabel(this, iconResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.refresh:
            // Get the latest playlist and reexpand
            savePlaybackState();
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        // Unhandled items go to the base class, and its answer is returned as is.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, on every pause, means the scroll row and playback position survive even if
        // the process is stopped afterwards.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each
            // optional section is shown only for a non-empty string.
            if (showingTrackInfo
                && trackInfoView != null) {
                // Title text
                TextView titleTextView = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text.
                    titleTextView.setText(trackInfoTitle != null
                        && trackInfoTitle.length() > 0?
                        trackInfoTitle:
                            getString(R.string.track_has_no_title));
                }
                // Artist text
                View artistHeadingView = trackInfoView.findViewById(
                    R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                    R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
                // The heading, divider line and text of a section move together. An empty value
                // hides all three with GONE, so the layout closes the gap.
                if (trackInfoArtist != null
                    && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Album text
                View albumHeadingView = trackInfoView.findViewById(
                    R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(
                    R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(
                    R.id.album_text);
                if (trackInfoAlbum != null
                    && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                // Year text
                View yearHeadingView = trackInfoView.findViewById(
                    R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(
                    R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(
                    R.id.year_text);
                if (trackInfoYear != null
                    && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast metadata
                View shoutcastHeadingView = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(
                    R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                    R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                    && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // Description text
                View descriptionHeadingView = trackInfoView.findViewById(
                    R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(
                    R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
                if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position of a long description
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // before layout, the old content height would limit the scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            // Try to get the track info
            final AudioItem trackItem = gettingTrackInfoItem;
            if (trackItem != null) {
                // Live items try stream metadata only when their uri differs from lastBadHtml.
                // Otherwise they go straight to an empty info dialog.
                if (trackItem.type.isLive()) {
                    // Try getting the stream metadata
                    if (hasChangedHtml(trackItem.uri)) {
                        gettingTrackInfoItem = trackItem;
                        TrackInfoTask.Listener onResultListener
                            = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }
                        };
                        StreamMetadataTask remoteInfoTask = new StreamMetadataTask(
                            onResultListener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                    break;
                }
                gettingTrackInfoItem = trackItem;
                TrackInfoTask.Listener onResultListener
                    = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        showTrackInfo(trackItem, trackInfo);
                    }
                };
                // Assets are read through a file descriptor. The playlist folder, when non-empty,
                // is prefixed, so "a.mp3" in folder "f" opens "f/a.mp3".
                if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(
                        onResultListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd() throws IOException when the asset cannot be opened as a file
                        // descriptor.
                        assetInfoTask.execute(
                            new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        break;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        this.trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(
                                        trackItem,
                                        TrackInfo2.empty());
                                }
                            });
                        }
                        break;
                    }
                }
                // Read any existing metadata from the track itself.
                FileInfoTask remoteTrackInfoTask = new FileInfoTask(
                    onResultListener);
                // Items that are neither live nor assets are read by FileInfoTask from their uri.
                this.trackInfoTask = remoteTrackInfoTask;
                remoteTrackInfoTask.execute(new String[]{trackItem.uri});
            } else {
                // With no item to fetch, the progress dialog is removed on a later message, after
                // onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri never counts as
     * changed.
     */
    private boolean hasChangedHtml(String html) {
        return html != null
            && !html.equals(lastBadHtml);
    }
    
    /**
     * Takes a fetch result, possibly delivered from a task callback, and clears the pending task
     * and item at once. On the handler's thread it then removes the progress dialog, fills the
     * track-info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem trackItem,
    final TrackInfo2 trackInfo) {
        // Always clear status flag.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusText = "";
                    // Results that are null or the same object as TrackInfo2.empty() show only the
                    // item's title and an empty status.
                    if (trackInfo != null
                        && trackInfo != TrackInfo2.empty()) {
                        String separatorText = System.getProperty("line.separator");
                        // A non-empty song title is put under the title after a blank line.
                        if (trackInfo.getSongTitle().length() > 0) {
                            // For example, item title "Radio One" and song "Tune" give "Radio
                            // One", two line separators, then "Tune".
                            trackInfoTitle = trackItem.title + separatorText
                                + separatorText + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // status is read as a flag: any non-zero value shows the online status.
                        if (trackInfo.status != 0) {
                            statusText = getString(R.string.metadata_status_online);
                        } else {
                            statusText = getString(R.string.metadata_status_offline);
                        }
                        // The listener counts, peak, maximum and bitrate each follow on their own
                        // line, joined by the system line separator.
                        statusText += separatorText;
                        statusText += getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners));
                        statusText += separatorText;
                        statusText += getString(
                            R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners));
                        statusText += separatorText;
                        statusText += getString(
                            R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners));
                        statusText += separatorText;
                        statusText += getString(
                            R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate));
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    // Fields that are always empty here hide their rows in onPrepareDialog.
                    trackInfoShoutcast = statusText;
                    // Artist, album and year are not available here
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    showDialog(2);
                    hasChangedHtml(trackItem.uri);
                }
            });
        }
    }
    
    /**
     * The update methods may be called before onCreate() because of the
     * toolbar swatch callback, so every view is null-checked.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL and unknown modes get the plain drawable and the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only changes the tint to colorAccent and keeps whatever drawable the
                    // button already has.
                    shuffleButton.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the local playlist and the service's playlist, shuffling each one when
     * shuffle turns on. It then updates the icon, stores the name under PLAYLIST_MODE with
     * commit(), and shows the toast if one is given. The options-menu path passes null, so no
     * toast appears.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // When hasSameOrder() holds, the service playlist is not shuffled a second time. This
                // is the case when both refer to the object just shuffled above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences state = getPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    private void updateRepeatIcon(RepeatMode repeatMode) {
        
        // ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable and
        // differ only in tint.
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (repeatMode) {
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                icon.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.resolveColor(this,
                    R.attr.colorPrimary));
                // This filter replaces the one set on the line before, so ALL_TRACKS ends tinted
                // with colorAccent.
                icon.setColorFilter(colorAccent, PorterDuff.Mode.SRC_IN);
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, and stores the name
     * under REPEAT_MODE. That stored value is what getSavedRepeatMode() and the menu check read.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences state = getPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back,
     * or a tap outside the dialog, goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when isPlaying is true and the service holds this playlist. In every
        // other case play shows, so exactly one of the two buttons is visible.
        boolean displayButton = (isPlaying
            && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent) {
            String action = intent.getAction();
            boolean ringtoneWasSet = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET"
                .equals(action);
            if (!ringtoneWasSet) {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED replace the local playlist with the
     * manager's, reapply the saved modes and sync with the service. NOT_LOADED starts an
     * expansion. ERROR with ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resetAudioService = true;
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Hand the new playlist to the service only if it has none or the same tracks
                if (audioService == null
                    || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().matches(playlist))) {
                    // resetAudioService stays true only when the service exists and has no
                    // playlist or one that matches the old local playlist. That same test is what
                    // makes the later audioService calls non-null.
                    resetAudioService = false;
                }
                
                // Keep the saved modes, they may not have been carried over
                // between different orientations.
                RepeatMode savedRepeatMode = getSavedRepeatMode();
                ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // The loaded playlist arrives through the manager's static slot, not through the
                // intent.
                Playlist loadedPlaylist = Audio230303_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Reset local playlist object
                    playlist = loadedPlaylist;
                    // Reassign previously saved preferences
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The sync runs before refreshList() and savePlaylist(), so both see the index
                    // matched to the service's current track.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The load result is written back to the JSON file.
                    savePlaylist();
                    if (resetAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this playlist starts blinking the elapsed time again
                    // after the UI rebuild.
                    if (audioService != null
                        && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file was found, so the playlist is built through an expansion, whose
            // result returns as PLAYLIST_EXPANDED.
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // Start expanding
                expandPlaylist();
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // The same replacement as LOADED, but without the save, the player UI refresh or
                // the blinking. The refresh progress is hidden even when no playlist came back.
                if (audioService == null
                    || (audioService.getPlaylist() != null
                    && !audioService.getPlaylist().matches(playlist))) {
                    resetAudioService = false;
                }
                
                RepeatMode savedRepeatMode = getSavedRepeatMode();
                ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio230303_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Reset local playlist object
                    playlist = loadedPlaylist;
                    // Reassign previously saved preferences
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (resetAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only the ERROR action passes this test; PLAYLIST_SAVED is ignored.
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusText = intent.getStringExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf() throws IllegalArgumentException for a status name that is not a
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Nothing to do
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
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
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are ignored, so this screen's controls never show
            // someone else's track.
            String action = intent.getAction();
            
            // Update UI only if this is the playlist being played
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String statusResult = intent.getStringExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf() throw NullPointerException, and an unknown
                // name throws IllegalArgumentException.
                PlaybackState playerState = PlaybackState.valueOf(statusResult);

                // Preparing shows pause and zeroes the time. Stopped resets the bar, shows play,
                // and clears the title unless it is "no track". Playing rebuilds the player UI,
                // which restarts polling. Paused shows play and starts blinking.
                switch (playerState) {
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
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Only clear title if it was an actual track
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlayerUi();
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
                // Every state change redraws the list so rows can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED"
                .equals(action)) {
                // Positions pushed by the service move the bar and label between polls. A missing
                // extra reads as 0.
                if (seekBar != null) {
                    // Get the current elapsed time
                    int seekPosition = intent.getIntExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String trackTitle = intent.getStringExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". Real text that arrives while the service is stopped
                // and a real title is already shown becomes empty instead.
                if (trackTitle == null
                    || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                    && audioService.getPlaybackState() == PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; TRACK_CHANGED is registered but takes no branch. A null
                // message leaves the title as it was.
                String errorMessage = intent.getStringExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped. The Toast is created once with empty text and reused
        // afterwards.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check shuffle/repeat mode sub-menu items as appropriate
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu item that matches the saved modes each time the menu is shown. Any
        // shuffle mode other than SEQUENTIAL checks the "on" item.
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                int shuffleItemId = R.id.shuffle_mode_off;
                if (shuffleMode != ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
                switch (repeatMode) {
                case ONE_TRACK:
                    repeatModeItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so only a non-empty array
        // whose first entry is granted sets the tone. The pending values are cleared whatever the
        // outcome, including for codes handed to the base class.
        switch (requestCode) {
        case REQUEST_CODE_RINGTONE_PERMISSION:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_CODE_NOTIFICATION_PERMISSION:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_CODE_ALARM_PERMISSION:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex,
                    RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. A playlist last left EXPANDED is expanded
        // again; one left SAVED is reloaded through the manager with a 24-hour age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio230303_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload if the saved playlist is too old
                long ifOlderThan = 86400000;
                loadPlaylistService(ifOlderThan);
            }
        }
    }

    /**
     * Asks the manager to load Audio230303_playlist.json with the given MAX_AGE_MILLISECS value.
     * The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long ifOlderThan) {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.action.LOAD",
            null, this,
            Audio230303_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230303_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
            ifOlderThan);
        startService(intent);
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
        // Flags that a configuration change is retaining an instance, before the base class builds
        // the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; onCreate uses its presence to mark
        // track info as pending.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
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
        
        // Whether the refresh action is shown
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        
        // Binds only when neither bound nor already requested, so back-to-back onStart calls
        // before the connection arrives bind once. The START intent carries player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent musicIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                null,
                this,
                AudioService.class);
            musicIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                0);
            bindService(musicIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Bound with BIND_AUTO_CREATE; cacheConnection sets cacheServiceBound when it connects.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        
        // Track status changes
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null, so each is
            // registered at most once per onStart/onStop cycle.
            IntentFilter audioServiceStatusFilter = new IntentFilter();
            audioServiceStatusFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            audioServiceStatusFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceStatusFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            audioServiceStatusFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            audioServiceStatusFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            audioServiceStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceStatusFilter);
            }
        }
        
        // Ringtone status callbacks
        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter();
            setRingtoneFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }
        
        // Playlist manager callbacks for loading and saving playlists
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter();
            playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230303.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        
        // Refreshes the controls against a service that is already bound. On a first start, the
        // connection callback refreshes them again.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart. An expandable playlist is saved unless a save is already running, then
        // the sync task is cancelled, both services are unbound and all three receivers are
        // unregistered.
        if (playlistExpandable && !Audio230303_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // The cached views are dropped so they are looked up again after a restart;
        // hideRefreshProgress also clears any deferred progress request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 leaves the controls background as it was, but the text color is still applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // The swatch's text color becomes the accent for the controls; a -1 text color makes
        // applyToolbarColors read it from the theme.
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * On connect, takes the service from the binder's serviceRef, updates the UI, and settles
     * which playlist object both sides use. If the service already holds a non-empty playlist that
     * matches this one, the activity adopts the service's object. If the service has none or an
     * empty one, it gets this one. A different non-empty playlist is left in place.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before updatePlayerUi() so the UI sees the fresh service.
            serviceBound = true;
            updatePlayerUi();
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // After adoption the activity, the adapter and the service share one
                        // Playlist object, so index changes on either side show up in both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // Set the playlist in the playlist adapter
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Fresh start: play the first track once if the service is stopped, or paused on
                // a different playlist; refreshList() clears the same flag if it gets there first.
                if (initialSync) {
                    boolean isRestoredPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !isRestoredPlaylist)) {
                        playTrack(0);
                    }
                    initialSync = false;
                }
            }
            // Icons are refreshed last, after the playlist has been settled.
            updateModeIcons();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService stays set until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as audioConnection: the service comes from serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Passes the file name Audio230303_cache.dat to requestSave() as soon as the binding
            // is made.
            cacheService.requestSave("Audio230303_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Any pending load task is dropped along with the connection.
            pendingTask = null;
        }
    };
}
