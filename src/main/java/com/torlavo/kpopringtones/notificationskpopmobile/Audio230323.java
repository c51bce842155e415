/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, plus per-row context actions: set as ringtone, notification or alarm sound, share,
 * show track info, and cache download, cancel, restart or delete. onCreate either builds the
 * playlist from resource arrays or asks a playlist manager service to load or expand it; the
 * result comes back as broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers three receivers, and onStop undoes all of that. Playback
 * commands are sent to the audio service class as Intents through startService, while the screen
 * is refreshed from the bound service object and from its state broadcasts. Shuffle and repeat
 * modes persist in a named preferences file, and the list scroll position in the activity's own
 * preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the item-click and the
 * context-menu listener of PlaylistAdapter; refreshList passes this activity for all three roles
 * when it creates the adapter.
 */
public class Audio230323 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that brings cache entries in line with what the audio service is doing.
     * doInBackground returns true when any cache entry's flag or status changed, and onPostExecute
     * then redraws the list on the UI thread.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Owning activity; doInBackground dereferences it without a null check, so it must be
         * assigned before execute is called.
         */
        Audio230323 activity;

        @Override
        protected final Boolean doInBackground(Object[] arguments) {
            Playlist playlist = activity.playlist;
            boolean listUpdateRequired = false;
            // With no playlist or no bound cache service, nothing is touched and the result stays
            // false, so onPostExecute does not redraw.
            if ((playlist != null) && (activity.cacheService != null)) {
                // Both preferences are read once per pass, so a change made while the loop runs
                // only takes effect on the next run.
                boolean autoDeleteEnabled = CachePreferences.isCacheEnabled();
                boolean prefetchEnabled = CachePreferences.isAutoDownloadEnabled();
                // With a bound audio service, states are reconciled against playback; the else
                // branch further down can only clear flags, because without the service no item
                // can count as current.
                if (activity.audioService != null) {
                    // The service's current item counts only when the service holds this same
                    // playlist; otherwise isCurrent is tested against AudioItem.empty().
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (samePlaylist)?activity.audioService.getCurrentItem():AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled; the result then covers
                    // only the changes made up to that item.
                    for (int i=0; i<itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            CacheItem cacheItem;
                            String itemUrl = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // Only URLs the cache already knows are checked for flags and stale
                            // states; the current-item status update further down runs whether or
                            // not the cache has an entry.
                            if (activity.cacheService.contains(itemUrl)) {
                                cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.flagged) {
                                    // the flag is cleared unless auto-delete is on and the cached file exists
                                    if (!(autoDeleteEnabled && (activity.cacheService != null) && ((itemUrl != null) && (itemUrl.length() > 0)) && (new File(activity.cacheService.getFilePath(itemUrl)).exists()))) {
                                        // Every cleared flag marks the list as changed so the row
                                        // showing it is redrawn.
                                        activity.cacheService.setFlag(itemUrl, false /*flag*/);
                                        listUpdateRequired = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is downloaded only when auto-download is on and
                                // the item is cacheable and not live; the arguments match those of
                                // context-menu group 12, the download without autoplay.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING entry that isn't the current item of
                                    // the service's playlist is stale, for example left over after
                                    // the service moved to another track, so it is reset to
                                    // STOPPED.
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        listUpdateRequired = true;
                                    }
                                }
                            }
                            // update the caching state of the item the service is currently playing
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                // Playing maps to STREAMING or PLAYING depending on isStreaming,
                                // and paused maps to PAUSED.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Any other service state, such as stopped, leaves the entry
                                    // untouched and does not set listUpdateRequired.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(itemUrl, status);
                                listUpdateRequired = true;
                            }
                        }

                    }
                } else {
                    // Without the audio service this pass only clears stale flags and leaves every
                    // cache state as it is.
                    int itemCount = activity.playlist.size();
                    for (int i=0; i<itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.cacheService.contains(itemUrl)) { // clear flags on cached items but don't update any states
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.flagged) {
                                    if (!(autoDeleteEnabled && (activity.cacheService != null) && ((itemUrl != null) && (itemUrl.length() > 0)) && (new File(activity.cacheService.getFilePath(itemUrl)).exists()))) {
                                        activity.cacheService.setFlag(itemUrl, false /*flag*/);
                                        listUpdateRequired = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(listUpdateRequired);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread. notifyDataSetChanged redraws every row, because the task does
            // not record which items changed.
            boolean listUpdateRequired = result.booleanValue();
            if (!isCancelled() && listUpdateRequired) {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }

    }

	/**
	 * Yields "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Builds the share text for one item. Example: title "Song", no album, artist "Band", year
     * "2001", URL "u" gives "Song (Band, 2001) u", then wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = ((title != null) && (title.length() > 0));
            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parenthesis lists album, artist and year in that order, skipping empty
                // parts; a title with none of them stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    message += title + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            message += artist;
                            if (hasYear) {
                                message += ", " + year;
                            }
                        } else if (hasYear) {
                            message += year;
                        }
                    }
                    message += ")";
                } else {
                    message = title;
                }
                // The URL follows the title part, separated by one space, only when the item
                // reports that it has one.
                if (item.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // Without a title, the message is the URI alone, or stays empty when the URI is
                // empty too.
                String itemUrl = item.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0)) {
                    message = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format, with an empty argument when
        // the item is null or has neither a title nor a URI.
        return getString(R.string.listening_to, message);
    }

    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio230323_activity_title);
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
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the request type and row first so that the rationale dialog and
     * onRequestPermissionsResult can resume the action. Request types 1, 2 and 3 stand for
     * ringtone, notification sound and alarm sound, and the type also serves as the permission
     * request code. When the permission is already granted, trySetMedia runs at once and the
     * pending pair is cleared.
     */
    private void requestStoragePermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request is sent only after the
            // user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // showConfirmDialog registers this one listener for both buttons, so which tells
                // OK from Cancel.
                showConfirmDialog(message, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The stored pending type is the request code, which lets
                            // onRequestPermissionsResult map the grant back to a ringtone kind.
                            ActivityCompat.requestPermissions(Audio230323.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        default: {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }}, new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }});
            }
            else {
                // No rationale needed: the system prompt is shown directly, and the outcome comes
                // back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestType);
            }
        } else { // already have required permission
            // A request type other than 1, 2 or 3 does nothing here, but the pending pair is still
            // cleared below.
            switch (requestType) {
                case 1: {
                    trySetMedia(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    trySetMedia(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    trySetMedia(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass one day (86,400,000 ms) or 0,
     * and the service decides how the age is applied.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.action.LOAD",
                null, Audio230323.this, Audio230323_PlaylistManager.class);
        loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The same click listener handles OK and Cancel; cancelListener covers dismissal without
     * either button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
	
	/**
	 * Load, save and expand requests all carry this file name, so they act on the same stored
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio230323_playlist.json";
    /**
     * Shared by every instance of this activity; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabledFlag = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on screen. It is replaced by a loaded or expanded playlist, or by the
	 * service's own instance in onServiceConnected when the two match.
	 */
	private Playlist playlist;
	/**
	 * startPending asks for track 0 to start once on a fresh launch; startProgress remembers a
	 * refresh-progress request made before the menu existed; needRefresh keeps the refresh menu
	 * item; playlistExpandable marks a playlist that the manager service loads and expands.
	 */
	private boolean startPending, startProgress, retained, needRefresh, playlistExpandable;
	private int swatchColor;
    private String statusText;
    private int rotation = -1;
    /**
     * -1 means not resolved yet; onCreate replaces it with AppColors.getDefaultColor.
     */
    int defaultColor = -1;

    /**
     * Track-info dialog state: whether dialog 2 is up, its scroll offset and the text of each
     * section. All of it is saved in onSaveInstanceState and restored in onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Null when the menu has no refresh item, in which case showRefreshItem only records the
     * request.
     */
    private MenuItem refreshItem;
    private View infoView;
    /**
     * Fetches track info while progress dialog 3 is shown. It is cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask loadTask;
    /**
     * Compared with a live stream URL by hasNewBadHtml. It survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity can
     * resume the request.
     */
    AudioItem pendingItem;
    /**
     * -1 in both means no pending ringtone action.
     */
    private int pendingRequestType = -1, pendingItemIndex = -1;
    /**
     * Refreshed from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once and reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask infoTask;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Flipped by the blinker on each tick to show or hide the current time.
     */
    private boolean blinkVisible = false;

	/**
	 * Set in onServiceConnected from the binder and nulled in onDestroy; many calls below test it
	 * for null because it stays null until the first connection.
	 */
	private AudioService audioService;
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistCacheTask cacheTask;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Feature switches for the context menu; share starts off, so it also stays out of the action
	 * bar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
    private boolean shareInActionBar = false;

    /**
     * Color -1 means the accent comes from the toolbar theme; if that attribute doesn't resolve,
     * accentColor keeps its previous value. Playback controls and time labels use accentColor,
     * while the shuffle and repeat indicators use iconColor, which the theme may adjust through
     * getInactiveColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The shuffle and repeat icons default to the accent color when the toolbar theme
        // attribute doesn't resolve.
        iconColor = accentColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        ImageView imageView;
        TextView textView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item not
     * live, and telephony available when the target is the ringtone. Each failure shows a long
     * toast naming the problem. On success SetRingtoneService gets the item, the playlist folder
     * and the ringtone type, and its outcome comes back as broadcasts to SetRingtoneReceiver.
     */
    private void trySetMedia(int listIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(listIndex))?playlist.getItem(listIndex):null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds can still be set on a device without
                        // telephony; only the ringtone is refused.
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // start the service to download/convert and set the ringtone
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,ringtoneTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both start at the same ARGB value until applyToolbarColors replaces them; playback controls
     * use accentColor and the inactive shuffle or repeat icons use iconColor.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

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

    /**
     * The view is looked up once and cached; if the layout lacks it, the call does nothing.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Tracks the connection to AudioService. The binder's serviceRef gives the service object
     * directly, so calls below go straight to it rather than through Intents.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist handoff, so the bar shows the service's state as it was
            // when the connection came up.
            updateSeekBar();

            AudioService.PlaybackState playbackState = audioService.getPlaybackState();
            // A service already paused at connection time starts the blinking time display at
            // once.
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // check for an existing playlist in the audio service
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // The service holds no tracks, so this playlist is handed over without
                // auto-playing.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else { // current playlist in the service's player may have a different shuffle mode
                    // When the service already plays the same list, the activity adopts the
                    // service's instance, so shuffle order and current index on screen match what
                    // is playing.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // The deferred start of a fresh launch runs at most once and is then cleared. It
                // applies here only when a playlist was loaded before the connection.
                if (startPending) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // Track 0 starts when the service is stopped, or when it is paused on a
                    // different playlist; a paused session of this same playlist is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    startPending = false;
                }
            }

            // Icons follow the saved preferences, not the modes stored in either playlist.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy nulls
            // it.
            serviceBound = false;
        }

    };

    /**
     * Tracks the connection to AudioCacheService; PlaylistCacheTask and the cache context actions
     * use it when it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Gives the cache service this activity's own file name for saving its entries.
            cacheService.requestSave("Audio230323_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoTask = null;
        }

    };
	
	/**
	 * True only when both the service and the playlist exist and the service's playlist matches
	 * this one. It gates service commands, the seek bar and every AudioServiceReceiver broadcast.
	 */
	private boolean isCurrentPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL. valueOf throws for a stored name
     * that isn't a ShuffleMode constant. Because getString returns the default when nothing is
     * stored, the fallback chain below runs only when prefs is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same pattern as loadShuffleMode, for the repeat mode with default OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and every caller in this class passes one of the three supported
     * types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resourceId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now held, the
     * stored action moves on to the storage-permission step; otherwise it is dropped. Example:
     * alarm on row 4 stores (3, 4), then a grant calls requestStoragePermission(3, 4).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Request code that startActivityForResult sends and onActivityResult checks for.
     */
    private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Stores the pending action, then explains why write-settings access is needed. OK opens the
     * system screen for this package, and the answer arrives in onActivityResult under
     * ACTION_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI makes the settings screen open on this app's own entry.
                    Uri uri = Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile");
                    intent.setData(uri);
                    startActivityForResult(intent,ACTION_MANAGE_WRITE_SETTINGS);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                    break;
                }
                default: {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        }}, new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) {
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }});
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission. The grant result carries no row, so the
     * stored pendingItemIndex picks the track. The pending pair is cleared afterwards in every
     * case, whether granted, denied, or passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trySetMedia(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trySetMedia(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    trySetMedia(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Handles the control buttons. Play, pause and stop talk to the service; prev and next do so
     * only when the service plays this playlist, and otherwise move the local cursor and redraw
     * the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service, replacing whatever it held,
                    // and starts from the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    bindIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    bindIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    startService(bindIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent bindIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(bindIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent bindIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(bindIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Nothing is playing from this list, so only the highlighted row moves; no
                        // playback starts.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, using the saved mode as the current
                // state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    // blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { public void run() {
        // Each tick toggles the current-time label, so it alternates visible and hidden while
        // paused.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});

    /**
     * Bound to the thread that constructs the activity; showStreamInfo and the dialog code post UI
     * work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and time label, then posts itself again one
     * second later for as long as the service is playing. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio230323.this.seekBar;
                if (seekBar != null) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // requeue runnable
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is enabled only while the service plays this playlist. Its max is the service
     * duration, in the same units as getPosition and seekTo.
     */
    private void updateSeekBar() {
        // Looked up again on every call, because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)  && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when titleView is null; playTrack
                    // and onStop clear it to force that refresh.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);
                    int total = audioService.getDuration();
                    setTotalTime((total != -1) ? TimeFormatter.format(total) : "0:00");
                    // Starts the one-second progress ticker only while playing; a paused service
                    // shows a static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                } else { // media player is not loaded
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. A touch seeks only when this playlist is
                // playing, though the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
     * Exactly one of the two buttons is visible. Pause shows only when playing and the service
     * holds this playlist, so playback of another list still shows Play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in iconColor; ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in accentColor. The filter applied after the switch sets the
     * final color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and saves the mode.
     * commit writes synchronously. Menu selections pass null, so they change the mode without a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // save the mode and notify the view
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only recolors it to the accent; SEQUENTIAL resets
     * the drawable and uses iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton settingsIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (settingsIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    settingsIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    settingsIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    settingsIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            settingsIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages are ignored. Reusing one Toast means quick repeated taps replace the
     * text instead of stacking toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Marks the row current, then fetches the item through the adapter, so index is an adapter
     * position. The playlist goes to the service with autoplay off, and the play action carries
     * the index. Without a bound service, the same play Intent also binds it, and the seek bar
     * waits for onServiceConnected. A missing item or service leaves only the index change.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)?(AudioItem) adapter.getItem(index):null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updateSeekBar read the new title from the service.
            titleView = null; // updated after getting the track title from the audio service
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Checks the radio entries in the shuffle and repeat submenus to match the saved modes; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        subMenu = (menuItem != null) ? menuItem.getSubMenu() : null;
        if (subMenu != null) {
            int menuItemId = (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(menuItemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        subMenu = (menuItem != null) ? menuItem.getSubMenu() : null;
        if (subMenu != null) {
            int menuItemId = R.id.repeat_mode_off;
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case ONE_TRACK: {
                    menuItemId = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    menuItemId = R.id.repeat_mode_all;
                    break;
                }
                default: {
                    break;
                }
            }
            menuItem = subMenu.findItem(menuItemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or swaps in the
     * new playlist. It then restores the saved scroll position. Both this method and
     * onServiceConnected can perform the one-time deferred start; whichever runs first with a
     * playlist and a service clears startPending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230323));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            LinearLayoutManager layoutManager = Audio230323.this.layoutManager;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (startPending && (playlist != null) && (audioService != null)) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            startPending = false;
        }
    }

    // hands a freshly loaded playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isn't valid in the new list, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Named file for shuffle and repeat modes; the scroll position and playback state go to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onItemClick(int position) {
        // A row with no adapter position (RecyclerView.NO_POSITION is -1) is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Binds both services and registers the three receivers; onStop reverses each step, so every
     * registration here has a matching unregister there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            // serviceBinding prevents a second bind while the first is in flight; onStop resets it
            // after unbinding.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent serviceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // On a first start audioService is still null here, so the bar stays disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Collapses the refresh item's action view and drops any pending request to show it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise startProgress
     * defers it to onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            // shown once the options menu provides the refresh item
            startProgress = true;
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it, cancels the cache
     * pass, unbinds, and unregisters. titleView and seekBar are nulled so the next start looks the
     * views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio230323_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        super.onPause();
        savePosition();
        // Resets the flag that onRetainCustomNonConfigurationInstance sets.
        retained = false;
    }

    @Override
    protected void onRestart() {
        // Only an expandable playlist is reloaded. After an expansion it is expanded again; after
        // a save it is reloaded with a one-day maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio230323_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // reload the current playlist
                startPlaylistLoad(CACHE_MAX_DAYS*24*60*60*1000);
            }
        }
    }

    /**
     * The product CACHE_MAX_DAYS*24*60*60*1000 is computed in int before widening to long. It
     * stays correct up to 24 days, which gives 2,073,600,000; 25 days would exceed
     * Integer.MAX_VALUE and wrap around.
     */
    private static final int CACHE_MAX_DAYS = 1;

    private void expandPlaylist() {
        // use Intents to expand the playlist
        Intent i = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230323_PlaylistManager.class);
        // The expander built here has no tracks; it carries id, modes and class name to the
        // manager through a static holder, while the resource array IDs in the extras supply the
        // tracks. That holder must be set before startService.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the playlist from resources.
        expander.id = "Audio230323/playlist_712534_617121_230323";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio230323_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230323_track_files);
        i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230323_track_titles);
        i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230323_track_descriptions);
        i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230323_track_types);
        i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the service to save the result, so the next onRestart finds a saved playlist;
        // completion arrives as PLAYLIST_EXPANDED, which hides the progress shown below.
        i.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Records the first fully visible row, or 0 when none is, under "listIndex", which refreshList
     * reads back. The playback state and current track are added only when a playlist exists.
     * commit writes synchronously.
     */
    private void savePosition() {
        LinearLayoutManager layoutManager = Audio230323.this.layoutManager;
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState",playlist.playbackState.name());
                        edit.putInt("currentTrack",playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through a static holder rather than the Intent, so
     * setCurrentPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.action.SAVE",
                null, this, Audio230323_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio230323_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean phoneSupported = true;
		if ((telManager != null) && (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			phoneSupported = false;
		}
		return phoneSupported;
	}

	// menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Each entry's item id is the row position, which onContextItemSelected uses to find the
        // track. Only valid positions get a menu.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in trySetMedia.
            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * True for any non-null text that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean hasNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Fills the track-info fields for a live stream. Metadata that is the TrackInfo2.empty()
     * instance counts as none. The song title goes below the title after two line breaks, and
     * status != 0 reads as online. Artist, album and year are blanked so their sections hide.
     */
    private void setStreamInfo(AudioItem item, TrackInfo2 metadata) {
        String message = "";
        if ((metadata != null) && (metadata != TrackInfo2.empty())) {
            String separator = System.getProperty("line.separator");
            String title = metadata.getSongTitle();
            // Example: item title "Station" and song "Track" give "Station", two line separators,
            // then "Track"; an empty song leaves just the item title.
            trackInfoTitle = (title.length() > 0) ? (item.title + separator + separator + title) : item.title;
            message = getString((metadata.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = message;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the handler, so it
     * runs on the handler's thread whatever thread the task listener calls from. The progress
     * dialog is removed before the info dialog opens at scroll 0.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 metadata) {
        loadTask = null;
        pendingItem = null;
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() { public void run() {
            removeDialog(3);
            setStreamInfo(item, metadata);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);

            hasNewBadHtml(item.uri);

        }});
    }

    // menu groups 11-19 control caching and playback of a single item
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // itemId is the playlist position set by onCreateContextMenu, and -1 goes straight to
        // the superclass. Groups 1 to 3 first need write-settings permission and then storage
        // permission.
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean sendAnalytics = false;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one flow: write-settings permission first
                // on API 23 and later, then storage permission, then trySetMedia.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Shares the row's description as plain text; an empty description falls back to
                // the app label in the listening_to format.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only records the item and opens progress dialog 3; onPrepareDialog starts the
                // actual info load.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads with autoplay, through the bound cache service or, when it isn't
                // bound, through a DOWNLOAD Intent with AUTOPLAY true. Live or non-cacheable items
                // are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            sendAnalytics = true;
                        }
                    }
                    break;
                }
                // Same as group 11 but without autoplay and without analytics.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; there is no Intent fallback.
                case 13: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(itemId);
                    sendAnalytics = true;
                    break;
                }
                // Pause and stop (group 17) act only when the row is the current track of the
                // playlist the service is playing; other rows do nothing.
                case 16: {
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Restart: the current track is seeked to 0 and its cache version reset to 0; for
                // any other row only the version is reset, and that requires a bound cache
                // service. The list is redrawn when something changed.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean updatePlayer = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemVersion(playlist.getUri(itemId), 0 /*version*/);
                            }
                            updatePlayer = true;
                        } else if (cacheService != null) {
                            cacheService.setItemVersion(playlist.getUri(itemId), 0 /*version*/);
                            updatePlayer = true;
                        }
                        if (updatePlayer) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, through the bound service or a DELETE Intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            if (sendAnalytics) {
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            // Groups handled above return true even when their feature switch was off and nothing
            // happened.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Share goes into the action bar with its icon only when shareInActionBar is set; otherwise
     * the item is removed. The refresh item is kept only when needRefresh is set, and a progress
     * request made before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Share text comes from the service's now-playing text plus the item URL when the service is
     * prepared, else from describeItem of the current row, else the app label. Example: now
     * playing "Song" with URL "u" gives listening_to("Song") + " u".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String itemTitle = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if ((itemTitle != null) && (itemTitle.length() > 0) && !itemTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the superclass also receives them after
            // the mode changes.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Repeat entries act only when a playlist exists; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Saves the scroll position, then rebuilds the playlist through the manager service.
            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * saves the mode, and shows the message when it isn't empty. Switching to SEQUENTIAL only sets
     * the mode here; no reordering happens in this method.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = (audioService != null)?audioService.getPlaylist():null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order, so a list already in the local order
                // keeps it.
                if ((playlist == null) || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // save the mode and notify the view
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the loading progress. Both are filled in
     * onPrepareDialog, and removeDialog(3) forces dialog 3 to be recreated the next time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // infoView is kept so that onPrepareDialog and onSaveInstanceState can reach the
                // sections and the scroll view.
                infoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the load only while a task is
                        // running; the task and pending item are dropped together.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section's heading, divider line and text are shown only when its field is
                // non-empty; otherwise all three are GONE. A missing title shows the
                // track_has_no_title text.
                if (showingTrackInfo && (infoView != null)) {
                    TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
                    String text = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))?trackInfoTitle:getString(R.string.track_has_no_title);
                    if (titleTextView != null) {
                        titleTextView.setText(text);
                    }

                    TextView textView;
                    View sectionHeadingView, sectionLineView;

                    sectionHeadingView = (View) infoView.findViewById(R.id.artist_heading);
                    sectionLineView = (View) infoView.findViewById(R.id.artist_line);
                    textView = (TextView) infoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeadingView = (View) infoView.findViewById(R.id.album_heading);
                    sectionLineView = (View) infoView.findViewById(R.id.album_line);
                    textView = (TextView) infoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeadingView = (View) infoView.findViewById(R.id.year_heading);
                    sectionLineView = (View) infoView.findViewById(R.id.year_line);
                    textView = (TextView) infoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeadingView = (View) infoView.findViewById(R.id.shoutcast_heading);
                    sectionLineView = (View) infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sectionHeadingView = (View) infoView.findViewById(R.id.description_heading);
                    sectionLineView = (View) infoView.findViewById(R.id.description_line);
                    textView = (TextView) infoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the scroll position of the info view
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the scroll runs after layout measures the restored
                                // text; scrolling earlier would have no content height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionHeadingView != null) {
                            sectionHeadingView.setVisibility(View.GONE);
                        }
                        if (sectionLineView != null) {
                            sectionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Runs each time progress dialog 3 is shown, including a re-show after recreation
                // with the restored pendingItem, so the load starts again.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // Shoutcast metadata format
                        String url = item.uri;
                        // A live stream is queried only when its URL differs from lastBadHtml;
                        // otherwise the info dialog opens at once with empty metadata.
                        if (hasNewBadHtml(url)) {
                            pendingItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 metadata) {
                                    showStreamInfo(item, metadata);
                                }
                            });
                            loadTask = streamTask;
                            streamTask.execute(new String[]{url});
                        } else {
                            showStreamInfo(item, TrackInfo2.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    // File and asset results fill artist, album and year from the info, which may
                    // be null, and clear the stream section.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoAlbum = (info != null) ? info.album : null;
                            trackInfoArtist = (info != null) ? info.artist : null;
                            trackInfoYear = (info != null) ? info.year : null;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        loadTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "audio" and URI "a.mp3" open "audio/a.mp3".
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch then drops the task and closes the progress
                            // dialog.
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() { public void run() {
                                    removeDialog(3);
                                }});
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        loadTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                } else {
                    // Nothing is pending, so the progress dialog is closed through the handler
                    // instead of waiting forever.
                    if (handler != null) {
                        handler.post(new Runnable() { public void run() {
                            removeDialog(3);
                        }});
                    }
                }
                break;
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's success and error broadcasts.
     */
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
     * Handles playlist manager results. Loaded and expanded playlists replace the local one, take
     * the saved modes, are synced to the service, and are then shown. A failed load falls back to
     * expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist field is replaced: the service is updated only if it
                // had no playlist or was playing the old local one.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio230323_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Saved preferences override whatever modes the loaded file carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist is written back through the manager service.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blink restarts for a paused service, because the new list may now match
                    // what the service holds.
                    if ((audioService != null) && isCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio230323_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the refresh progress started by expandPlaylist.
                hideRefreshItem();
                return;
            }
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230323.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // Only an expansion error ends the refresh progress; load and save
                            // errors leave the screen as it is.
                            hideRefreshItem();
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

    /**
     * Reflects playback broadcasts on screen. Every broadcast is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the new title and the Pause button and resets the time to
                    // 0:00 before the track is ready.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // updateSeekBar sets the max from the now-prepared track and restarts the
                        // one-second ticker.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets the bar and time, stops blinking, and blanks the title unless
                    // it already shows the no_track placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                // Each state change redraws the rows, whose appearance depends on playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    // While stopped with a real title showing, new text is replaced by an empty
                    // string; an empty or missing text shows the no_track placeholder instead.
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                // An error message from the service takes the title's place.
                String message = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Keys mirror the reads in onCreate. The scroll offset is read from the live scroll view only
     * while the info dialog is open; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // save any pending items
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",pendingItem);
        }
        savedInstanceState.putString("LastBad7Html",lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction",needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        savedInstanceState.putString("StatusText",statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is recreated for a configuration change, and reset in onPause.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the banner into the content ad layout once the superclass reports a delayed
        // load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer and any track-info task, then drops the service reference.
        blinker.stop();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230323_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // The stub becomes the music_controls layout. setInflatedId(NO_ID) keeps whatever id
            // that layout gives its root, and a failed inflate hides the stub.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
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

        // The layout must contain the recycler view; it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 marker means not yet resolved, so the color is looked up only once per instance.
        if (defaultColor == -1) {
            defaultColor = AppColors.getDefaultColor(this);
        }
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info request still in progress when the activity was destroyed makes the
            // playlist load below use a maximum age of 0.
            if (pendingItem != null) {
                showTrackInfo = true;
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
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch, with no saved state, plays track 0 automatically.
        startPending = (savedInstanceState == null);
        // check if the playlist is currently loading/expanding
        boolean playlistRunning = Audio230323_PlaylistManager.isLoading(this);
        // When the manager is idle, an expandable playlist is loaded from its file with the
        // refresh action enabled; otherwise the playlist is built from the resource arrays
        // straight away. When the manager is busy, its result arrives later through
        // PlaylistManagerReceiver.
        if (!playlistRunning) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230323_track_types,
                    R.array.Audio230323_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day (86,400,000 ms) normally, and 0 while a track-info dialog is shown or
                // pending.
                startPlaylistLoad(!showingTrackInfo && !showTrackInfo ? (CACHE_MAX_DAYS * 24 * 60 * 60 * 1000) : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230323/playlist_712534_617121_230323";
                expander = expander.fromResources(this,R.array.Audio230323_track_files,R.array.Audio230323_track_titles,R.array.Audio230323_track_descriptions,R.array.Audio230323_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();
                this.playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch with a load in progress, expandability is recomputed because
                // there is no saved state to restore it from.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio230323_track_types,
                        R.array.Audio230323_track_files);
            }
            if (Audio230323_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts from the toolbar theme's colors; onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A swatch color of -1 leaves the controls background unchanged; textColor goes to
        // applyToolbarColors, where -1 again means the theme color.
        if (color != -1) {
            swatchColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the superclass, which is why onCreate can find the stub and
        // views right after super.onCreate.
        setContentView(R.layout.audio_main);
    }

}
