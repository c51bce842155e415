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
import android.content.res.AssetManager;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this activity three times into the PlaylistAdapter
 * constructor for that reason.
 */
public class Audio230358 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    
    /**
     * File name sent to the playlist manager with every load, save and expand request, so all
     * three act on one stored copy of this screen's list.
     */
    private final static String jsonName = "Audio230358_playlist.json";
    /**
     * Keys in the getPrefs file for the shuffle and repeat modes; values are stored as enum names
     * and parsed back with valueOf.
     */
    private final static String prefPlaylistMode = "PLAYLIST_MODE";
    private final static String prefRepeatMode = "REPEAT_MODE";
    /**
     * API level compared with Build.VERSION.SDK_INT in canWriteSettings; below it the
     * write-settings check is skipped and reports true, and Settings.System.canWrite is only
     * called from this level up.
     */
    private static final int CAN_SET_RINGTONE_SDK = 23;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;
    /**
     * Codes 1 to 3 name the sound kind; each value is both the storage permission request code and
     * the key that setRingtoneWithPermission and onRequestPermissionsResult map to a
     * RingtoneManager type, so the three must stay distinct from each other and from 50.
     */
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;
    
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Palette color from onToolbarSwatchReady, painted on the controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text written by setTrackTitle; saved and restored across recreation, and compared with
     * the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still be non-null after
     * onStop unbinds; audioServiceBound tells whether the connection is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheConnection's onServiceConnected and either a disconnect or the unbind in
     * onStop; onStart only binds again when it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each one, onStop unregisters and clears it, so the null checks prevent double registration.
     */
    private Audio230358.SetRingtoneReceiver setRingtoneReceiver;
    private Audio230358.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop so a running cache sync does not outlive the visible
     * activity.
     */
    private Audio230358.CacheSyncTask cacheTask;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog kept in fields so onPrepareDialog can refill the view and
     * onSaveInstanceState can carry it across recreation; an empty or null value hides that
     * section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set when the info entry is chosen and cleared by
     * showTrackInfoDialog, a failed asset open or a cancel. It is saved as a parcelable, and a
     * non-null value on restore makes onCreate load the playlist with a zero argument.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling progress dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that hasNewHtml refuses, so no new metadata fetch starts for it; volatile so any thread
     * reads the latest write. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays go through the playlist manager; decides whether onRestart
     * reloads, onStop saves and the refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch with no saved state; the first of onServiceConnected and
     * refreshList that sees both the playlist and the service auto-plays and clears it, so
     * auto-play happens at most once.
     */
    private boolean initialLoad;
    /**
     * Set when the platform asks to retain a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows background progress; null until
     * onCreateOptionsMenu runs, and kept null when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu calls
     * expandRefreshAction when it finds the flag set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable lists and restored from
     * saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 should be visible; set by showTrackInfoDialog, cleared by the
     * dialog's OK or cancel, and saved so a recreated activity refills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own track list; after onServiceConnected it can be the very object the
     * service holds, so changes to its index or modes also reach the service.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheListener;
    /**
     * Views below are looked up lazily on first use; onStop nulls seekBar and trackTitleView so
     * the next use finds the view again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fills it from AppColors; both share paths pass it to AppColors.getLabel
     * when they have no track text.
     */
    int defaultColor = -1;
    /**
     * -1 in both means no ringtone request is waiting; between them they carry the request across
     * the rationale dialog, the settings screen and the permission result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors, which onCreate and onToolbarSwatchReady call; accentColor
     * tints active controls and mutedColor tints inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;
    /**
     * audioServiceStarting is set whenever a bind is issued and cleared in onStop, so onStart and
     * playTrack do not bind a second time while a connection is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * Feature switches for the long-press and options menus; the allow flags are checked both when
     * the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareInContextMenu = false;
    private boolean shareInOptionsMenu = false;
    /**
     * Phase of the blinking time display; flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction on the main thread, so posted runnables run there;
     * showTrackInfoDialog and onPrepareDialog rely on it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 until then or when no display is available.
     */
    private int displayRotation = -1;
    
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the running service, which gives direct method
            // calls in addition to intent commands.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioServiceBound = true;
            // Refreshes the bar now that position and duration can be read from the service.
            updateSeekBar();
            // A service that is already paused on connect starts the blinking time display at
            // once, since no STATE_CHANGED broadcast will announce the pause.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // When the service already plays a list matching ours, the activity adopts the
                    // service's object and hands it to the adapter, so both share one current
                    // index and state; a non-empty list that does not match is left alone and
                    // keeps playing.
                    if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // An empty or missing service list simply receives the activity's list, with
                    // auto-play turned off so nothing starts here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play on a fresh launch: && binds tighter than ||, so track 0 plays when the
                // service is stopped, or when it is paused on some other list; a service paused on
                // this list stays paused.
                if (initialLoad)
                {
                    boolean playingThis = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                    {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Icons follow the stored modes, which the adopted service list may not have shown
            // yet.
            updateModeIcons();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioServiceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // Asks the cache service to persist its state under this screen's own file name.
            cacheService.requestSave("Audio230358_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The listener belongs to the lost service, so it is dropped with it.
            cacheListener = null;
        }
    };
    
    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service once per second and reschedules itself only while playing, so the loop
     * stops on its own after a pause or stop; updateSeekBar and the Playing broadcast restart it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 means the service has no position; the text then reads 0:00 instead of
                // formatting -1.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
                else
                {
                    seekBar.setProgress(position);
                    String timeText = "0:00";
                    setCurrentTimeText(timeText);
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Builds the share text: the title, then the non-empty album, artist and year in parentheses
     * joined by commas, then a space and the URI when the item has a URL; with no title the URI
     * alone is used. Example: title "Intro", artist "Band", no album or year, no URL gives "Intro
     * (Band)". The result is always passed through listening_to, so a null item or one with
     * neither title nor URI still yields that string formatted with an empty argument.
     */
    private String formatNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String titleText;
                if (hasAlbum || hasArtist || hasYear)
                {
                    titleText = title + " (";
                    if (hasAlbum)
                    {
                        titleText = titleText + album;
                        if (hasArtist)
                        {
                            titleText = titleText + ", " + artist;
                        }
                        if (hasYear)
                        {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        titleText = titleText + artist;
                        if (hasYear)
                        {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        titleText = titleText + year;
                    }
                    titleText = titleText + ")";
                }
                else
                {
                    titleText = title;
                }
                if (item.hasUrl())
                {
                    if (titleText.length() > 0)
                    {
                        titleText = titleText + " ";
                    }
                    titleText = titleText + item.uri;
                }
                nowPlaying = titleText;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * Storage-permission step of setting a sound, reached once write-settings access is already
     * allowed. The code and index are stored first because the rationale dialog callbacks and
     * onRequestPermissionsResult finish the job later from those fields.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // This branch runs while storage writing is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, the request waits on a confirm dialog: OK
            // requests the permission under pendingRequestCode, while the cancel button or
            // dismissing the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio230358.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult under this same code, which
                // then calls startSetRingtone with pendingTrackIndex.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            // Permission already held: code 1 maps to a ringtone, 2 to a notification sound and 3
            // to an alarm; the pending values are cleared afterwards because nothing further is
            // awaited.
            switch (requestCode)
            {
                case Audio230358.REQUEST_RINGTONE_PERMISSIONS:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Audio230358.REQUEST_NOTIFICATION_PERMISSIONS:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Audio230358.REQUEST_ALARM_PERMISSIONS:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Starts the playlist manager service with a LOAD action, the shared file name and
     * maxAgeMillisecs passed through as an extra; callers pass 3600000 * 24, one day in
     * milliseconds, or 0. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.action.LOAD", null, this, Audio230358_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", jsonName);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }
    
    /**
     * Last step of the track-info flow. The task and pending item are cleared at once, then the UI
     * work is posted to handler because this can be called from a task callback; the posted code
     * removes progress dialog 3, fills the trackInfo fields and shows dialog 2, whose content
     * onPrepareDialog lays out.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String trackShoutcast;
                    // TrackInfo2.empty() gets the same treatment as null: plain title and no stream
                    // section.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String trackTitle = trackInfo.getSongTitle();
                        // A non-empty stream song title goes under the item title after a blank
                        // line; an empty one leaves just the item title.
                        trackInfoTitle = trackTitle.length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
                        // Stream figures become five lines: online or offline by whether status is
                        // non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners) }) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(trackInfo.peakListeners) }) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(trackInfo.maxListeners) }) + lineSeparator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(trackInfo.bitrate) });
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackInfoShoutcast = trackShoutcast;
                    // This path has no artist, album or year, so those fields are emptied, which
                    // makes onPrepareDialog hide their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
     * value reset the drawable and tint it with mutedColor. A missing button is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mutedColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
     * stores the mode and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the activity's
            // freshly shuffled list; when both fields hold the same object, playlist.shuffle()
            // already changed it and a second shuffle would scramble it again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
            {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(prefPlaylistMode, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode called right afterwards, for
                // example by expandPlaylist or onPrepareOptionsMenu, reads the new value.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    
    /**
     * OFF shows the plain repeat icon muted, ONE_TRACK the repeat-one icon in accent color and
     * ALL_TRACKS the plain repeat icon in accent color; for ALL_TRACKS the colorPrimary filter is
     * replaced by the accent filter applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mutedColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Each target is null-checked on its own, so the mode still reaches the stored prefs with no
     * service bound and no playlist loaded, and getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(prefRepeatMode, repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    
    /**
     * Both buttons share clickListener, which tells them apart by which == BUTTON_POSITIVE; back
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Exactly one of play and pause is visible when both exist: pause only when playing is true
     * and the service is on this screen's list, so playback of some other list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingList = true;
        if (!playing || !isPlayingThisPlaylist())
        {
            playingList = false;
        }
        
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playingList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingList)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the path the
     * cache service gives for that URI.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * False for a null URL or the one stored in lastBadHtml, true for anything else;
     * onPrepareDialog uses it to decide whether a stream metadata fetch is worth starting.
     */
    private boolean hasNewHtml(String url)
    {
        if (url == null || url.equals(lastBadHtml))
        {
            return false;
        }
        return true;
    }
    
    /**
     * Write-settings step of setting a sound: after confirmation, the system screen for this
     * package opens and its result returns to onActivityResult with code 50, which resumes through
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        startActivityForResult(intent, Audio230358.REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the newly loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a list; with a service that holds no list, the new
        // list is handed over as is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // If the service already holds a list equal to the current playlist, the index
                // lookup is skipped and only the playback state copy and the handover below run;
                // callers set playlist to newPlaylist before calling.
                if (!serviceList.isEqualTo(playlist))
                {
                    // A service list that does not even match the new list is other content, so
                    // the method returns and the service keeps its own list.
                    if (!serviceList.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Example: the service's list is on index 4 but its item there differs from
                    // the track actually playing, or the index is -1; the playing item is then
                    // searched in the new list by indexOf, then by URI, and if found at 2 the new
                    // list's current index becomes 2.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state so the adapter and saveListState
                // report it correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Reuses one Toast object, only changing its text, so quick taps on shuffle or repeat show the
     * latest message rather than a backlog.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }
    
    /**
     * -1 means no toolbar color is known: accentColor is then taken from the text color of the
     * toolbar theme, or keeps its previous value when the theme has none. mutedColor starts equal
     * to accent and becomes the theme's inactive variant when a toolbar theme exists. The colors
     * are then pushed onto the controls; buttons use color filters, labels text color.
     */
    private void applyThemeColors(int accentColor)
    {
        if (accentColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }
        mutedColor = this.accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            mutedColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.accentColor);
        }
        ImageView playImageButton = (ImageView)findViewById(R.id.play);
        if (playImageButton != null)
        {
            playImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageButton = (ImageView)findViewById(R.id.pause);
        if (pauseImageButton != null)
        {
            pauseImageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTextView = (TextView)findViewById(R.id.track_title);
        if (trackTextView != null)
        {
            trackTextView.setTextColor(this.accentColor);
        }
        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if (timeTextView != null)
        {
            timeTextView.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationTextView = (TextView)findViewById(R.id.time_total);
        if (durationTextView != null)
        {
            durationTextView.setTextColor(this.accentColor);
        }
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, a valid index, then a non-live item,
     * then telephony for the ringtone kind; each failure shows a long toast naming the problem. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }
    
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }
    
    /**
     * Marks the index as current, hands the whole list to the service with auto-play off and
     * starts the service's play action for that index. Nothing is sent when the adapter has no
     * item at the position or the service is not connected yet.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing trackTitleView makes the next updateSeekBar look the view up again and
            // write the now-playing text, since it only sets the title while the view reference is
            // null.
            trackTitleView = null;
            // Without a live connection the play intent is also used to bind, so audioConnection
            // receives the service; audioServiceStarting keeps onStart from binding a second time.
            if (!audioServiceBound)
            {
                audioServiceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps the three RingtoneManager kinds to their display strings and throws
     * IllegalArgumentException for any other type; the callers here only pass those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeId);
    }
    
    /**
     * Keeps the text in statusText as well, so it survives recreation even when the view is
     * missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Rebuilds the list from resources through the playlist manager: a skeleton with the list id,
     * AUTOMATIC source, stored modes and this class name goes in as the manager's current
     * playlist, and the intent names the four resource arrays, the shared file and a
     * save-after-expanding flag. The result arrives as PLAYLIST_EXPANDED, and the refresh progress
     * is shown meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230358_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230358/playlist_712534_617121_230358";
        Playlist.PlaylistSource playlistSource;
        playlistSource = Playlist.PlaylistSource.AUTOMATIC;
        expander.source = playlistSource;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Set before startService, because the intent carries only resource ids and the file name
        // and the manager reads the skeleton from this static field.
        Audio230358_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230358_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230358_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230358_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230358_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", jsonName);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress now, or remembers to once the options menu exists.
        expandRefreshAction();
    }
    
    /**
     * Creates the adapter on first use with this activity as its listeners, later only swaps its
     * list. Needs recyclerView from onCreate and returns quietly before that.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230358);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity and separate from getPrefs; listIndex here is
        // the first fully visible row stored by saveListState, defaulting to the top.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // Same auto-play rule as onServiceConnected; this path fires when the list arrives after
        // the service connected.
        if (initialLoad && playlist != null && audioService != null)
        {
            boolean playingThis = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playingThis)
            {
                playTrack(0);
            }
            initialLoad = false;
        }
    }
    
    /**
     * Named file holding the shuffle and repeat modes; the list position uses the activity's own
     * getPreferences store instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Returns the stored mode, OFF when none was ever saved; valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(prefRepeatMode, Playlist.RepeatMode.OFF.name()));
        }
        else
        {
            repeatMode = null;
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }
    
    /**
     * Same rules as getRepeatMode with SEQUENTIAL as the default; this value feeds expandPlaylist,
     * onCreate's direct build, icons and the options submenu.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(prefPlaylistMode, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else
        {
            shuffleMode = null;
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the list position and, with a playlist, its playback state name and current index in
     * the activity's own preferences; nothing is written before the layout manager exists. Called
     * from onPause and before a refresh.
     */
    private void saveListState()
    {
        int listIndex = 0;
        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example a single row taller than the screen;
            // position 0 is stored instead.
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Central test for whether controls and broadcasts concern this screen: false when the service
     * is unset or no list is loaded, or when the service plays a list that does not match ours.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Forces the time text back to visible, since the blinker can stop in either phase.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Below API 23 writing system settings needs no runtime grant here, so true is returned
     * without asking the system.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < CAN_SET_RINGTONE_SDK)
        {
            return true;
        }
        return Settings.System.canWrite(this);
    }
    
    /**
     * Only false when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as telephony. It hides the ringtone menu entry and blocks the ringtone kind in
     * startSetRingtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Expands the refresh item's action view when the menu exists; otherwise the flag stays set so
     * onCreateOptionsMenu expands it once the item is created.
     */
    private void expandRefreshAction()
    {
        startProgressWhenReady = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }
    
    /**
     * Puts the bar and current-time text back to zero; used when the service reports Stopped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * Clears the pending flag too, so a later menu rebuild does not show progress that is no
     * longer running.
     */
    private void collapseRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Always looks the bar up again because onStop nulls it, and enables it only when the service
     * plays this list. When prepared it sets max to the duration, shows position and both times
     * and restarts progressUpdater while playing; unprepared it shows 0. The listener seeks the
     * service only for user drags on this list, but the time text follows any user drag.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        // The title is only written when the view reference was cleared, as
                        // playTrack and onStop do, so a fresh view picks up the now-playing text.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText;
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // -1 means the duration is not known, shown as 0:00.
                    if (duration != -1)
                    {
                        timeText = TimeFormatter.format(duration);
                    }
                    else
                    {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Order matters: the list is placed in the manager's static slot before the SAVE intent
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.action.SAVE", null, this, Audio230358_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", jsonName);
        Audio230358_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }
    
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored; any
     * other row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row position, which onContextItemSelected reads back. Nothing
     * is added for an invalid position; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem selected = playlist.getItem(position);
            if (selected != null)
            {
                menu.setHeaderTitle(selected.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareInContextMenu)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio230358_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Return from the write-settings screen: if access is now allowed and a request is pending,
     * the flow continues with the storage permission step; if not, the pending request is dropped.
     * Other codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_PERMISSIONS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Handles taps on the control bar; each branch that acts returns at once, and a branch whose
     * service or list is missing falls through without effect.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Play resumes at the list's current index, or 0 without a list, after handing
                    // the list to the service.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 is the same value onStart's bind intent carries.
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this list, previous and next go to the service; otherwise
                // only the list's own cursor moves and the rows redraw, without any audio.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // Shuffle toggles between the two modes, with a toast naming the new state.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(playlistMode, toastText);
                    return;
                }
                else
                {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(playlistMode, toastText);
                    return;
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Dispatches long-press entries by group id; the item id carries the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // -1 means the entry carries no row, so the item goes straight to super.
        if (position != -1)
        {
            Intent intent = null;
            switch (item.getGroupId())
            {
                // Groups 1 to 3 set a sound: if settings can already be written the storage step
                // runs at once, otherwise the write-settings screen is requested first with the
                // same code and row.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSIONS, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSIONS, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(REQUEST_ALARM_PERMISSIONS, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSIONS, position);
                        }
                    }
                    break;
                // Share sends a plain-text ACTION_SEND built by formatNowPlayingText, or an error
                // toast when the list or item is missing.
                case 4:
                    if (shareInContextMenu)
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null)
                            {
                                String nowPlaying = formatNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0)
                                {
                                    // An empty formatted text falls back to listening_to around
                                    // AppColors.getLabel for defaultColor.
                                    nowPlaying = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info stores the item and shows progress dialog 3; onPrepareDialog for that
                // dialog starts the matching metadata task.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads a cacheable, non-live track with autoplay true: directly when
                // the cache service is bound, otherwise through a DOWNLOAD intent to that service.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Group 12 is the same download without autoplay.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                                return true;
                            }
                            intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Group 13 cancels the download of the row's track; it needs the bound cache
                // service.
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row's track.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the row is the current track of the
                // list the service is playing; any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Group 18 resets the row's cache item version to 0; when the row is the playing
                // track it also seeks to the start, and the rows redraw when anything changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean updated = false;
                        boolean playingTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemVersion(playlist.getUri(position), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemVersion(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Each group handled above reports true, even when its guards let nothing happen;
            // other groups were passed to super in the switch.
            return true;
        }
        return super.onContextItemSelected(item);
    }
    
    /**
     * Builds the screen: inflates the controls, wires listeners, sets up the list, restores saved
     * state, then either builds the playlist at once from resources or asks the playlist manager
     * for it. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio230358_activity_title);
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null)
        {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null)
            {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required; refreshList, playTrack and the receivers use recyclerView
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
        {
            defaultColor = AppColors.getDefaultColor(this);
        }
        boolean setNeedRefreshAction = false;
        // Restores what onSaveInstanceState wrote; the keys must match those there.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                // A fetch was in progress when the old instance died, so the playlist load below
                // is requested with 0.
                setNeedRefreshAction = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play is meant for a fresh start, not for recreation after rotation.
        initialLoad = savedInstanceState == null;
        // When the manager is not already loading or expanding, this instance starts the work
        // itself; otherwise it only restores flags and, during an expand, shows progress.
        if (!Audio230358_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio230358_track_types, R.array.Audio230358_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                if (!showingTrackInfo && !setNeedRefreshAction)
                {
                    // A plain launch asks for the stored list with 3600000 * 24, one day in
                    // milliseconds; with track info showing or being fetched it passes 0.
                    loadPlaylist(3600000 * 24);
                }
                else
                {
                    loadPlaylist(0);
                }
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230358/playlist_712534_617121_230358";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio230358_track_files, R.array.Audio230358_track_titles, R.array.Audio230358_track_descriptions, R.array.Audio230358_track_types);
                Playlist.PlaylistSource playlistSource;
                playlistSource = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.source = playlistSource;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // A fresh start while the manager is busy still decides whether the refresh action
                // is needed; after recreation the saved flags already say so.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio230358_track_types, R.array.Audio230358_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio230358_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies a palette.
        applyThemeColors(-1);
    }
    
    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info is
     * fetched; both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so a later save or recreation
                        // does not reopen the dialog.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(cancelListener).create();
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // item, so a late result has no pending item to show.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }
    
    /**
     * Share is shown as an action with an icon only when enabled, otherwise removed; the refresh
     * item is kept only for expandable lists, and a progress request made before the menu existed
     * is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInOptionsMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to a base-class overload that takes the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }
    
    /**
     * Stops the blinker and cancels any metadata fetch so no callback reaches this instance after
     * destruction.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinker.stop();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }
    
    /**
     * Items that set returnResult to false are offered to super afterwards, including the shuffle
     * items, which still apply their mode first; repeat items need a loaded list and otherwise go
     * to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode playlistMode;
        Playlist.RepeatMode repeatMode;
        String toastText;
        boolean returnResult = true;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                returnResult = false;
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                toastText = null;
                setPlaylistMode(playlistMode, toastText);
                break;
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                toastText = null;
                returnResult = false;
                setPlaylistMode(playlistMode, toastText);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    toastText = null;
                    setRepeatMode(repeatMode, toastText);
                }
                else
                {
                    returnResult = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    toastText = null;
                    setRepeatMode(repeatMode, toastText);
                }
                else
                {
                    returnResult = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    toastText = null;
                    setRepeatMode(repeatMode, toastText);
                }
                else
                {
                    returnResult = false;
                }
                break;
            case R.id.goto_current_track:
                // Always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh stores the list position, then rebuilds the list through expandPlaylist.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                toastText = "";
                // Share text comes from the service when it is prepared (title unless it is the
                // no_track string, plus the current item's URL), otherwise from the list's current
                // item; an empty result falls back to the app label.
                if (audioService != null && audioService.isPrepared())
                {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                    {
                        toastText = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (toastText.length() > 0)
                        {
                            toastText = toastText + " ";
                        }
                        toastText = toastText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    toastText = formatNowPlayingText(currentItem);
                }
                if (toastText.length() == 0)
                {
                    toastText = getString(R.string.listening_to, AppColors.getLabel(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toastText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                returnResult = false;
                break;
        }
        if (!returnResult)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }
    
    /**
     * Saving the list state on every pause keeps the scroll position for refreshList and the next
     * launch.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }
    
    /**
     * Dialog 2 is refilled from the trackInfo fields on every showing; dialog 3 starts the
     * metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // A missing or empty title shows track_has_no_title.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow one rule: heading,
                // divider line and text are shown with the value when it is non-empty, and all
                // three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; trackInfoScrollY is 0 for a fresh dialog and the saved offset
                            // after recreation.
                            Runnable scrollRunner = new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(scrollRunner);
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem pendingItemToPass = pendingItem;
            // No item to fetch, for example after a cancel, posts the error runnable instead of
            // starting a task.
            if (pendingItemToPass == null)
            {
                if (handler != null)
                {
                    handler.post(new Audio230358TrackInfoErrorRunnable(this));
                }
            }
            else
            {
                // Live streams fetch stream metadata unless the URL is the one in lastBadHtml,
                // which shows the dialog with empty info at once.
                if (pendingItemToPass.type.isLive())
                {
                    if (hasNewHtml(pendingItemToPass.uri))
                    {
                        pendingItem = pendingItemToPass;
                        StreamMetadataTask remoteInfoTask = new StreamMetadataTask(new Audio230358TrackCallback(this, pendingItemToPass));
                        trackInfoTask = remoteInfoTask;
                        String remoteUrl = pendingItemToPass.uri;
                        remoteInfoTask.execute(new String[]{ remoteUrl });
                    }
                    else
                    {
                        TrackInfo2 trackInfo2 = TrackInfo2.empty();
                        showTrackInfoDialog(pendingItemToPass, trackInfo2);
                    }
                }
                else if (pendingItemToPass.isAsset())
                {
                    pendingItem = pendingItemToPass;
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio230358TrackInfoListener(this, pendingItemToPass));
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        AssetManager assetManager = getAssets();
                        String assetFilename = pendingItemToPass.uri;
                        String folderName = playlist != null ? playlist.folder : null;
                        if (folderName != null && !"".equals(folderName))
                        {
                            assetFilename = folderName + "/" + assetFilename;
                        }
                        AssetFileDescriptor descriptor = assetManager.openFd(assetFilename);
                        assetInfoTask.execute(new AssetFileDescriptor[]{ descriptor });
                    }
                    catch (IOException exception)
                    {
                        // An asset that cannot be opened clears the fetch state and posts a
                        // runnable that shows the dialog for the item without fetched details.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Audio230358ShowTrackInfoRunnable(this, pendingItemToPass));
                        }
                    }
                }
                else
                {
                    // Any other item, neither live nor asset, is read by FileInfoTask from its
                    // URI.
                    pendingItem = pendingItemToPass;
                    FileInfoTask remoteTask = new FileInfoTask(new Audio230358TrackInfoListener(this, pendingItemToPass));
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { pendingItemToPass.uri });
                }
            }
        }
        
    }
    
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; an unknown repeat value checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(shuffleItemId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;
                switch (repeatMode)
                {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                }
                MenuItem subMenuItem = subMenu.findItem(repeatId);
                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * A grant for one of the three sound codes sets that sound for pendingTrackIndex; a denial or
     * empty result does nothing more. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_NOTIFICATION_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            case REQUEST_RINGTONE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so the next long-press starts
        // clean.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Returning to an expandable list refreshes the ad and, by the manager's stored status,
     * expands again or loads the saved copy up to one day (3600000 * 24 ms) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio230358_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(3600000 * 24);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marked here and cleared in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Stores pending fetch, dialog content, scroll offset and progress flags under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                // The scroll offset is taken from the visible dialog now, since the field only
                // holds the value from the last restore.
                trackInfoScrollY = scroller.getScrollY();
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
     * Binds the audio and cache services when not already bound or binding, registers the three
     * receivers and refreshes the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        final Class<?> serviceClass = AudioService.class;
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceStarting)
        {
            audioServiceStarting = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed;
            // the result arrives in audioConnection.
            String action = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START";
            Intent intent = new Intent(action, null, this, serviceClass);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            ServiceConnection connection = audioConnection;
            bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Audio broadcasts: state, now-playing text, position, track change and error, all
        // filtered through isPlayingThisPlaylist in the receiver.
        if (audioReceiver == null)
        {
            String action1 = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED";
            IntentFilter filter = new IntentFilter(action1);
            String action2 = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action2);
            String action3 = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED";
            filter.addAction(action3);
            String action4 = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED";
            filter.addAction(action4);
            String actionError = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR";
            filter.addAction(actionError);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        // Ringtone service broadcasts for a set sound and for an error.
        if (setRingtoneReceiver == null)
        {
            String action2 = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter2 = new IntentFilter(action2);
            String action3Error = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR";
            filter2.addAction(action3Error);
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio230358.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter2);
            }
        }
        // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null)
        {
            String action3 = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter filter3 = new IntentFilter(action3);
            String action4 = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter3.addAction(action4);
            String action5 = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter3.addAction(action5);
            String action51 = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter3.addAction(action51);
            String actionError = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.ERROR";
            filter3.addAction(actionError);
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio230358.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter3);
            }
        }
        // With the service still unset at first start the bar is disabled; onServiceConnected
        // calls updateSeekBar again.
        updateSeekBar();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is written out as the activity stops, unless the manager is saving or
        // expanding it.
        if (playlistExpandable && !Audio230358_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // Stops any cache sync before the services it reads are unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Clearing audioServiceStarting lets the next onStart bind again.
        if (audioServiceBound)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;
        // Hides the refresh progress, since the expanded broadcast can no longer be received once
        // stopped.
        collapseRefreshAction();
    }
    
    /**
     * -1 means no palette color, so the controls keep their background while the toolbar color
     * still feeds applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int toolbarColor)
    {
        if (paletteColor != -1)
        {
            controlsBackgroundColor = paletteColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(toolbarColor);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Registered in onStart for the ringtone-set and error broadcasts; both actions return without
     * changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                return;
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action))
            {
                return;
            }
        }
    }
    
    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the screen's list, a
     * missing stored list triggers an expand from resources, and an expand error hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;
                // Decided before the list is replaced: the service gets the new list only when it
                // exists and has no list or one matching the old playlist, so another screen's
                // playback is not disturbed.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list takes the stored repeat and shuffle modes, since those live in
                // prefs rather than in the saved list.
                Playlist loadedList = Audio230358_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this list restarts the blinking display for the new
                    // list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored list to load, so it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedList = Audio230358_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null)
                {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Unlike a load, no save is requested here; expandPlaylist already asked the
                    // manager to save after expanding.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();
                return;
            }
            // Only the ERROR action reaches the status switch; a SAVED broadcast ends the handler.
            // An expand error hides the refresh progress, other errors change nothing.
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230358.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Keeps the controls in step with the service while it plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about some other list are ignored entirely, so its state never alters
            // this screen's controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing shows the new title, pause, a steady display and zeroed progress;
                    // Stopped resets the bar and shows play, blanking a real title; Playing
                    // refreshes the bar, which restarts polling; Paused shows play and blinks the
                    // time.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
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
                // Rows redraw after every state change so the adapter can mark the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one that arrives while the service is
                // stopped and a real title is showing blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null 
                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null
                && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action shows its message in the title; TRACK_CHANGED changes
                // nothing here.
                String message = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
    
    // Brings the cache state of every track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        
        /**
         * Must be set before execute; every read in doInBackground and onPostExecute goes through
         * it, including the playlist and services on the background thread.
         */
        Audio230358 activity;
        
        /**
         * Walks every track until cancelled and reports whether any cache item changed. Flags are
         * cleared when caching is off or the file is gone; with a service bound, queued items are
         * downloaded when auto-download is on, stale PLAYING or STREAMING items become STOPPED,
         * and the playing item gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service is on another list, the empty item is used for comparison,
                    // so no row is treated as now playing.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String sourceUri = item.uri;
                            boolean isNowPlaying = item.matches(nowPlayingItem);
                            if (activity.cacheService.contains(sourceUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(sourceUri);
                                // A flag stays only when caching is on and the cached file exists.
                                if (cacheItem.flagged && !(cachingEnabled && activity.isCachedFileAvailable(sourceUri)))
                                {
                                    activity.cacheService.setFlag(sourceUri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Auto-download only starts queued items that are cacheable and
                                // not live; otherwise an item marked PLAYING or STREAMING that is
                                // not the current track of this list is reset to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThis || !isNowPlaying))
                                {
                                    activity.cacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isNowPlaying)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // A stopped service leaves the playing item's cache state
                                    // untouched and moves on to the next track.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(sourceUri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the flag rule runs.
                    int numTracks = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++)
                    {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            String sourceUri = item.uri;
                            if (activity.cacheService.contains(sourceUri) && activity.cacheService.getItem(sourceUri).flagged && !(cachingEnabled && activity.isCachedFileAvailable(sourceUri)))
                            {
                                activity.cacheService.setFlag(sourceUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The Boolean tells onPostExecute whether rows need redrawing.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        /**
         * Redraws the list only when something changed and the task was not cancelled meanwhile.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changedObject = (Boolean)result;
            if (!isCancelled() && changedObject && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
