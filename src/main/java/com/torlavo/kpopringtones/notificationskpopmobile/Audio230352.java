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
 * Displays a list of audio tracks.
 */
public class Audio230352 extends AndromoActivity
                      implements View.OnClickListener,
                                 PlaylistAdapter.ItemClickListener,
                                 PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the key "material".
     */
    private static AndromoActivity.ParentChecker sParentReachability =
        new AndromoActivity.ParentChecker();

    // Dialog ids.
    private static final int ID_TRACK_INFO_DIALOG = 2;
    /**
     * Both ids go to showDialog and removeDialog, and onCreateDialog and onPrepareDialog switch on
     * them to build and fill the matching dialog.
     */
    private static final int ID_TASK_DIALOG = 3;

    // Context menu groups.
    static final int ITEM_RINGTONE = 1;
    /**
     * onCreateContextMenu adds entries only in the ringtone, notification, alarm, share and
     * track-info groups. onContextItemSelected also handles the download, cache and playback
     * groups below, each matched by the group id of the selected item.
     */
    static final int ITEM_NOTIFICATION_SOUND = 2;
    static final int ITEM_ALARM_SOUND = 3;
    static final int ITEM_SHARE = 4;
    private static final int ITEM_GETTRACKINFO = 6;
    private static final int ITEM_DOWNLOAD = 11;
    private static final int ITEM_DOWNLOAD_KEEPCACHED = 12;
    private static final int ITEM_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_PLAY_START = 14;
    private static final int ITEM_PLAY = 15;
    private static final int ITEM_PLAY_PAUSE = 16;
    private static final int ITEM_PLAY_STOP = 17;
    private static final int ITEM_RESET = 18;
    private static final int ITEM_DELETE = 19;

    // Permission request codes.
    private static final int MY_PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * Each code is used both as the storage-permission request code and as the selector of the
     * RingtoneManager type: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM,
     * in saveRingtoneWithPermission and onRequestPermissionsResult alike.
     */
    private static final int MY_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult compares against it to
     * resume a sound request that was put on hold.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms. It is passed to startPlaylistLoad as the
     * maximum age of the saved playlist file, from onCreate and onRestart.
     */
    private static final long ONE_DAY_MS = 86400000L;

    /**
     * Set up in onCreate. The layout manager also supplies the first fully visible row that
     * savePlaybackState stores and refreshTrackList scrolls back to.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;

    /**
     * -1 in both means nothing is pending. pendingRingtoneType holds the playlist index of the
     * chosen track, because callers pass the item index as the second argument, and setRingtone
     * takes it as its index parameter.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Last text given to setTrackTitle, stored even when the title view is missing, so
     * onSaveInstanceState can save it and onCreate can put it back.
     */
    private String statusText;

    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Background colour from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean isRetainingConfig;
    private boolean progressPending;
    /**
     * needsPlaylistRefresh is true only when onCreate had no saved state; whichever of
     * onServiceConnected or refreshTrackList first finds both a playlist and a service makes the
     * one autostart decision and clears it.
     */
    private boolean needsPlaylistRefresh;
    private boolean needRefreshAction;
    /**
     * Expandable playlists come from the playlist manager service rather than straight from
     * resources; this flag decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Null until onCreateOptionsMenu keeps the refresh entry, and null again when that entry is
     * removed; the refresh-animation methods check it before touching the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Views are looked up lazily on first use and cached. onStop clears seekBar and trackTitleView
     * so they are looked up again after the activity returns.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * showStatusToast reuses this single Toast and replaces its text, so mode messages show one at
     * a time.
     */
    private Toast toast = null;
    /**
     * Starting colours; applyToolbarTheme replaces both once the toolbar theme or swatch colour is
     * known.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the connection drops.
     * serviceBindRequested stops onStart from calling bindService a second time while a bind is
     * still pending, and onStop resets it.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * The first four decide which context-menu entries onCreateContextMenu adds and
     * onContextItemSelected accepts; showShareAction decides whether the options menu keeps its
     * share entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean showShareAction = false;

    /**
     * Toggled on each tick of blinkTimer to alternate the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * -1 until onCreate fills it from AppColors.getDefaultColor; the share actions use it to get
     * the fallback label.
     */
    int themeId = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Service object for audio playback.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when the field is null, and onStop
     * unregisters it and sets the field back to null, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service connection drops.
     */
    private LoadTask pendingCacheTask;
    /**
     * Reference taken in cacheConnection; the download, delete and reset actions call it directly
     * when it is set and otherwise fall back to intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Handler for scheduling tasks on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Periodically updates the seek bar and the current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // The updater reposts itself on the seek bar every 1000 ms only while the service reports
        // playing, so it stops by itself after a pause or stop. A position of -1 means no position
        // is known, and the label then shows 0:00.
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * While the player is paused the timer flips the current-time label between visible and
     * invisible. Each tick applies the flag and then inverts it, so the label alternates on every
     * run; stopBlinkTimer makes it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs each time the bind made in onStart or playTrackAt completes. It takes the service
     * reference, refreshes the seek bar, starts the blink while paused, and reconciles the local
     * playlist with the one the service holds.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
        // Called when the connection with the service is established.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Add a local reference to the audio service.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service object, which is cast to the concrete
            // player type.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Called here because the first call in onStart runs before the service is known and
            // leaves the bar disabled.
            updateSeekBar();

            // If paused, start the blink timer.
            if (audioService.getPlaybackState() ==
                AudioService.PlaybackState.Paused)
            {
                startBlinkTimer();
            }

            if ((playlist != null) && (audioService != null)) {
                // Add this playlist to the audio service if it is empty.
                Playlist svcPlaylist = audioService.getPlaylist();
                // When the service already holds tracks, the local list is replaced by the
                // service's own object only if the two match, so both share one current index and
                // state; a service playing some other list is left alone.
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if (playlist.matches(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)
                            trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list gets this activity's list, with the start
                    // index reset and auto-play turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // True only on a first launch without saved state. The first track is started
                // once, if the service is stopped or paused on another list, and the flag is
                // cleared so later reconnects do not restart playback.
                if (needsPlaylistRefresh) {
                    boolean match = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                        playTrackAt(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }

            // The mode indicators read the saved shuffle and repeat modes, so they are refreshed
            // once the service is known.
            updateModeIndicators();
        }

        // Called when the connection with the service disconnects unexpectedly.
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the audioService field keeps its last value until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is given this activity's cache file name through
     * requestSave.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        // Called when the connection with the service is established.
        public void onServiceConnected(ComponentName className,
                IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.requestSave(
              "Audio230352_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly.
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The queued cache task is dropped together with the connection.
            pendingCacheTask = null;
        }
    };

    /**
     * The request code and track index are recorded before the dialog opens, because the answer
     * arrives later through onActivityResult. The positive button sends the user to the system
     * screen and keeps the pending pair; the negative button, any other button and a cancel clear
     * it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        DialogInterface.OnClickListener listener = new
            DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new
                            Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the system screen at this app's own
                        // write-settings toggle instead of the general list.
                        intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Three paths: storage permission already granted sets the sound at once and clears the
     * pending pair; permission missing with a rationale due shows an explanation dialog first;
     * otherwise the permission is requested directly. In both request paths
     * onRequestPermissionsResult finishes the job using the stored pair. Example: code 2 with
     * index 5 and permission granted calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void saveRingtoneWithPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new
                    DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode rather than the parameter, so
                                // the result comes back under the code recorded when the dialog
                                // opened.
                                ActivityCompat.requestPermissions(Audio230352.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // An unknown request code sets nothing, but the pending pair is still cleared below.
            switch (requestCode) {
                case MY_PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers the back key and touches outside the dialog, which do not call onClick.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Updates the play/pause button visibility based on player state and
     * which playlist is active on the audio service. If <code>show</code> is
     * <code>true</code> and this activity's playlist is active on the audio
     * service, the pause button is shown, otherwise the play button is shown.
     *
     * @param show <code>true</code> to show the pause button,
     *             <code>false</code> to show the play button.
     */
    private void updatePlayPauseButtons(boolean show) {
        // The pause button is shown only when this activity's list is the one on the service, so a
        // different list playing elsewhere leaves the play button showing here.
        show = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //
    // Track info data.
    //

    /* package */ boolean showingTrackInfo;
    /**
     * The trackInfo fields hold what the info dialog shows. onSaveInstanceState saves them and
     * onCreate restores them, so a dialog open during recreation is filled the same way again.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll position of the info dialog's text, reapplied by onPrepareDialog after layout; reset
     * to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Holds the URI of the last live stream whose metadata fetch failed. It is volatile because
     * the task listener's error path writes it, and it is saved across recreation.
     */
    volatile String lastErrorHtml;
    /**
     * Item whose details are being fetched; onPrepareDialog reads it when the progress dialog
     * opens, and it is saved as a parcelable so a pending fetch survives recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * False for null and for a URI equal to the last failed one. Example: lastErrorHtml "a" and
     * item URI "a" give false, so onPrepareDialog shows empty stream info without a new fetch.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null) && !html.equals(lastErrorHtml);
    }

    /**
     * Shows details for a live stream. It clears the task and pending item first, so a later
     * cancel of the progress dialog finds no task to cancel, then posts the dialog work through
     * uiHandler so the dialogs are changed on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(ID_TASK_DIALOG);
                    String separator = System.getProperty("line.separator");
                    String shoutcast = "";

                    // Null or the empty marker means no metadata: only the item title is shown and
                    // the stream section stays blank, so onPrepareDialog hides it.
                    if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        String title;
                        // A non-empty song title goes under the item title after two line
                        // separators. Example: item "Radio" with song "Song" gives "Radio", a
                        // blank line, then "Song".
                        if (trackInfo.getSongTitle().length() > 0) {
                            title = item.title +
                                        separator + separator +
                                        trackInfo.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        String status;
                        // Any non-zero status counts as online. The stream section then lists
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        if (trackInfo.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        shoutcast = status + separator +
                            getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }

                    // Artist, album and year are blanked for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Overrides {@link PlaylistAdapter.ContextMenuListener#onCreateContextMenu(ContextMenu, int)}.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // Entries are added only for a valid index. Each entry uses the action as its group id and
        // the playlist index as its item id, which is how onContextItemSelected recovers both; a
        // null item still gets the sound entries, under a generic header with no track-info entry.
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem current = playlist.getItem(itemIndex);
            if (current != null) {
                menu.setHeaderTitle(current.title);
                menu.add(ITEM_GETTRACKINFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; devices without a phone type never see it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(ITEM_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ITEM_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ITEM_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(ITEM_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Handles the bar buttons. Play hands this list to the service and starts it at the list's
        // current index (0 without a list) with player type 0. Pause and stop simply send the
        // matching service action.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next move the service only while it holds this list; otherwise only the
            // local current index moves and the rows are redrawn, so the next play starts from the
            // new position.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Set to SHUFFLE.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Set to SEQUENTIAL.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // showing a message for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Gets the activity title used for analytics reporting.
     *
     * @return the title to use for reporting.
     * @see #getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio230352_activity_title);
    }

    /**
     * Gets the activity type used for analytics reporting.
     *
     * @return the activity type for reporting.
     * @see #getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds "Audio", lower-cased, plus "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        StringBuffer name = new StringBuffer();
        name.append("Audio");
        return name.toString().toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id carries the action, as set in
        // onCreateContextMenu. An id of -1 comes from menus that this activity did not build.
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info is not fetched here: the item is stored and the progress dialog is shown, and
        // onPrepareDialog starts the fetch for the stored item.
        if (groupId == ITEM_GETTRACKINFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLive();
                    pendingTrackInfoItem = selectedItem;
                    showDialog(ID_TASK_DIALOG);
                }
            }
            return true;
        }

        // In the three sound cases, when the write-settings check passes (it always passes below
        // Android 6.0) the request goes straight to the storage check; otherwise the user is first
        // sent to the write-settings screen and the request resumes in onActivityResult. A
        // disabled entry breaks out to the final return true.
        switch (groupId) {
            case ITEM_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(MY_PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSION_REQUEST_SET_RINGTONE, itemIndex);
                    }
                    return true;
                }
                break;

            case ITEM_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(MY_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                    }
                    return true;
                }
                break;

            case ITEM_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(MY_PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSION_REQUEST_SET_ALARM_SOUND, itemIndex);
                    }
                    return true;
                }
                break;

            // The share intent is started only when the item is found; a missing item or playlist
            // shows an error and falls through to return true.
            case ITEM_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            String text = buildTrackLabel(selectedItem);
                            // Falls back to a listening-to line built from the app label when the
                            // track label is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getLabel(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            final int error = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        final int error = R.string.error_no_playlist;
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Only cacheable, non-live tracks are downloaded. With the cache service bound it is
            // called directly; otherwise the service is started with a download intent. The direct
            // call's last argument matches the AUTOPLAY extra of the intent path: true here, false
            // for keep-cached.
            case ITEM_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        if (cacheService != null) {
                            // Returns true even when nothing was downloaded, so the menu always
                            // treats the action as handled.
                            cacheService.download(track.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", track.uri);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case ITEM_DOWNLOAD_KEEPCACHED:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isCacheable() && !track.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", track.uri);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; unlike download and delete there is no
            // intent fallback.
            case ITEM_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                return true;

            // Both play groups start the chosen index through playTrackAt.
            case ITEM_PLAY_START:
            case ITEM_PLAY:
                playTrackAt(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service holds this list and the index is playable;
            // start index and auto-play are reset before the intent is sent.
            case ITEM_PLAY_PAUSE:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case ITEM_PLAY_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Reset seeks the player to 0 when this list is loaded and the track is playable, and
            // sets the cache item version to 0 when the cache service is bound. If neither applies
            // nothing changes and the rows are not redrawn.
            case ITEM_RESET:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(itemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemVersion(playlist.getUri(itemIndex), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemVersion(playlist.getUri(itemIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached copy of the track, directly when the cache service is bound and
            // through a delete intent otherwise.
            case ITEM_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached when a sound or share entry is disabled or the share intent could not be built.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The title is set before the controls are inflated, and every view lookup below depends
        // on the layout set by setContentView.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230352_activity_title);

        // The stub is replaced by the music controls layout. NO_ID leaves the inflated root with
        // the id from its own layout, which is how onToolbarSwatchReady finds the bar again.
        ViewStub controlsStub =
            (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Fixed size lets the list skip relayout when only row contents change.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // The theme id is filled only once, while it still holds the -1 default.
        if (themeId == -1) {
            themeId = AppColors.getDefaultColor(this);
        }

        // True if track info was showing or being fetched before a restart.
        boolean trackInfoPending;
        // With saved state, trackInfoPending becomes true if the info dialog was showing or a
        // fetch was still waiting; it later picks a maximum age of 0 for the playlist load instead
        // of one day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // The item is restored so the progress dialog can fetch its details again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh-animation and menu flags, which onCreateOptionsMenu reads.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Load the playlist.
        needsPlaylistRefresh = (savedInstanceState == null);

        // When the manager is not already loading, an expandable playlist is loaded from its saved
        // file in the background, with a one-day maximum age, or 0 if track info was involved. A
        // fixed playlist is instead built at once from four resource arrays and shown.
        boolean isLoading = Audio230352_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio230352_track_types,
                R.array.Audio230352_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: a normal launch with no info dialog asks for a file at most 86,400,000
                // ms old; a relaunch with the dialog open passes 0.
                long maxAge = (!showingTrackInfo &&
                    !trackInfoPending) ? ONE_DAY_MS : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // The id is the key under which this playlist is matched; the saved modes and the
                // class name go with it into the built list.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = ("Audio230352/playlist_712534_617121_230352");

                expander = expander.fromResources(this, R.array.Audio230352_track_files,
                    R.array.Audio230352_track_titles,
                    R.array.Audio230352_track_descriptions,
                    R.array.Audio230352_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = (this.getClass().getName());

                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // When a load is already running, a fresh launch still works out whether the list is
            // expandable; with saved state the restored flags stay. The spinner starts if the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230352_track_types,
                    R.array.Audio230352_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio230352_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, layout);

        // The rotation is recorded only when the window manager supplies a display.
        Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the colours come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * With -1 the accent is the toolbar theme's text colour, kept unchanged when the theme
     * attribute does not resolve; any other value becomes the accent directly. Opaque white also
     * equals -1 and is treated as no colour. The inactive colour is derived from the accent and
     * used only for the shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                    toolbarThemeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Starts equal to the accent so the indicators still get a colour when the toolbar theme
        // is missing.
        inactiveColor = accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,
                toolbarThemeId), accentColor);
        }

        ImageView imageButton;
        imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView noTrackTitle = (TextView)
            findViewById(R.id.track_title);
        if (noTrackTitle != null) {
            noTrackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)
            findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        imageButton = (ImageView)
            findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)
            findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(inactiveColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)
            findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it opens.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case ID_TRACK_INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which)
                        {
                            // Clearing the flag when the dialog is dismissed or cancelled stops it
                            // from being reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.
                        OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();

            } case ID_TASK_DIALOG: {
                // An indeterminate progress dialog stays up until showTrackInfo, a listener or a
                // failure removes it.
                ProgressDialog dlg = new ProgressDialog(this);
                String message = getString(
                    R.string.getting_track_info);
                dlg.setMessage(message);
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new
                    DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling cancels the running fetch and removes the dialog, so the next
                        // showDialog builds a new one; with no task running the cancel does
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ID_TASK_DIALOG);
                        }
                    }
                });
                return dlg;

            } default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    /**
     * The share entry stays only when showShareAction is set. The refresh entry stays only when
     * needRefreshAction is set, and an animation requested before the menu existed starts now that
     * its item is there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The show-as-action flag is set twice on the same share item; the second time also sets
        // the share icon.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the base class with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the banner again into the same ad layout once the base class triggers a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink and cancels any fetch so neither runs against a destroyed activity.
        super.onDestroy();
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The service reference is dropped; the binding itself was already released in onStop.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items left unhandled here go to the base class, whose answer is returned.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            } case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            } case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            } case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    handled = true;
                }
                break;
            } case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                    handled = true;
                }
                break;
            } case R.id.refresh: {
                // The scroll position and playback state are saved before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();

                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            } case R.id.goto_current_track: {
                // This entry only shows a message.
                final int noCurrentTrack = R.string.no_current_track;
                Toast.makeText(this, noCurrentTrack, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            } case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            } case R.id.share: {
                // When the player is prepared, the text comes from the service: the now-playing
                // line, unless it is empty or the no-track text, followed by the current item's
                // URL. Otherwise the local current item's label is used, and the app label is the
                // last fallback.
                String text = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used only when the local list has a current index; -1 means no track is
                    // selected.
                    text = buildTrackLabel(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getLabel(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        // Returns true for anything handled here, otherwise whatever the base class returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause()
    {
        // Playback state is saved on every pause, since the activity may be killed without another
        // callback.
        super.onPause();
        savePlaybackState();
        isRetainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change restart; onPause clears the mark.
        isRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back under the same name in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, and only while the dialog is
        // showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (infoScrollView != null) {
                trackInfoScrollY = infoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
            trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
            progressPending);
        outState.putBoolean("NeedRefreshAction",
            needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        boolean result = sParentReachability.isReachable(this, "material");
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission resumes the stored
        // request through the storage check; a request cleared by the dialog in the meantime is
        // skipped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    saveRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // Without the permission the pending request is dropped.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each section (artist, album, year, stream, description) is shown with its heading and
        // rule only when its text is non-empty, and hidden completely otherwise.
        if (dialogId == ID_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView nameText = (TextView)
                    trackInfoView.findViewById(R.id.title_text);
                if (nameText != null) {
                    String title;
                    // An empty or null title is replaced by a placeholder.
                    if ((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0))
                    {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    nameText.setText(title);
                }

                View line;
                View header;
                TextView textView;
                View artistHeading = trackInfoView.
                    findViewById(R.id.artist_heading);
                View artistText = trackInfoView.
                    findViewById(R.id.artist_line);
                TextView artist = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.
                    findViewById(R.id.album_heading);
                View albumText = trackInfoView.
                    findViewById(R.id.album_line);
                TextView album = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.
                    findViewById(R.id.year_heading);
                View yearText = trackInfoView.
                    findViewById(R.id.year_line);
                TextView year = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                    (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Shoutcast.
                View shoutcastHeading = trackInfoView.
                    findViewById(R.id.shoutcast_heading);
                View shoutcastText = trackInfoView.
                    findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Description.
                header = trackInfoView.
                    findViewById(R.id.description_heading);
                line = trackInfoView.
                    findViewById(R.id.description_line);
                textView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0))
                {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);

                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; an
                        // earlier scroll would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.
                            findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0,
                                        trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == ID_TASK_DIALOG) {
            // Opening the progress dialog starts the fetch for the stored item; with no stored
            // item the dialog is removed again through a post.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata over the network, and success and failure
                // both end in showTrackInfo.
                if (item.type.isLive()) {
                    // A URI that failed last time skips the network and shows empty info at once.
                    if (!isNewErrorHtml(item.uri)) {
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    pendingTrackInfoItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(TrackInfo2 result)
                        {
                            showTrackInfo(item, result);
                        }

                        public void onTrackInfoError(String uri, Exception e)
                        {
                            // Recording the failed URI makes the next request for the same stream
                            // skip the fetch.
                            lastErrorHtml = item.uri;
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    };

                    StreamMetadataTask task = new StreamMetadataTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });
                    return;
                }

                // Other items read their details from the file; success ignores the task result
                // and fills the dialog from the item's own title, album, artist, year and
                // description.
                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    public void onTrackInfo(TrackInfo2 result) {
                        pendingTrackInfoItem = null;
                        trackInfoTask = null;
                        removeDialog(ID_TASK_DIALOG);

                        trackInfoTitle = item.title;
                        trackInfoAlbum = item.album;
                        trackInfoArtist = item.artist;
                        trackInfoYear = item.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(ID_TRACK_INFO_DIALOG);
                    }

                    public void onTrackInfoError(String uri, Exception e) {
                        pendingTrackInfoItem = null;
                        trackInfoTask = null;
                        removeDialog(ID_TASK_DIALOG);

                        // On failure the item description is shown in the title line instead of a
                        // dialog.
                        setTrackTitle(item.description);
                    }
                };

                // Assets are opened through the asset manager and read by AssetInfoTask; any other
                // URI goes to FileInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        // The playlist folder is prefixed when set. Example: folder "sounds" and
                        // URI "a.mp3" open "sounds/a.mp3".
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + '/' + fileName;
                        }

                        // openFd throws IOException for a missing file, for example, which the
                        // catch below handles.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        return;
                    } catch (IOException ex) {
                        // On failure the task and item are cleared and the progress dialog is
                        // removed through a post.
                        ex.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(ID_TASK_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }

                // Non-asset items fall through to the file task.
                FileInfoTask task = new FileInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
            } else {
                // With no stored item there is nothing to fetch, so the progress dialog is removed
                // again through a post.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(ID_TASK_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the saved shuffle mode, so the menu always
        // reflects the stored choice.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                if (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // Any repeat mode other than ALL_TRACKS or ONE_TRACK checks the off entry.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // On a grant, the stored value is passed as the track index to setRingtone. An empty
        // result array, as sent when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSION_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared after every result, including denials and unknown codes.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED
        // status loads the file if it is less than a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read from the playlist manager each time the activity restarts.
            PlaylistStatus status =
                Audio230352_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY_MS);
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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // The local list is shuffled here. The service list is shuffled only when it does not
        // already hold the local tracks in the same order, for example when both are the same
        // object, so one list is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Without a local list the service list is always shuffled.
                boolean needsShuffle = (playlist != null)
                    ? !svcPlaylist.hasSameOrder(playlist)
                    : true;
                if (needsShuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by name under PLAYLIST_MODE, which getShuffleMode reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the bar button shows a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode,
            String toastMessage)
    {
        // Service and local list both get the mode, so it holds whichever list plays next.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Stored by name under REPEAT_MODE, which getRepeatMode reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and switches its tint to the accent; SEQUENTIAL and any other
     * value restore the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)
                findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int content;
            switch (mode) {
                case SEQUENTIAL:
                default:
                    content = R.drawable.ic_shuffle_black_24dp;
                    button.setImageDrawable(getResources().getDrawable(content));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own icon; ALL_TRACKS uses the same icon as OFF but in the accent tint, so
     * the two are told apart by colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)
            findViewById(R.id.indicator_repeat);
        if (view != null) {
            int content;
            switch(mode) {
                case OFF:
                default:
                    content = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(content));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    content = R.drawable.ic_repeat_one_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(content));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The repeat icon is shown in the accent tint.
                case ALL_TRACKS:
                    content = R.drawable.ic_repeat_black_24dp;
                    view.setImageDrawable(getResources().getDrawable(content));

                    int white = ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary);
                    view.setColorFilter(white);
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Updates the shuffle and repeat indicators from the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        this.playerType =
            PodcastPreferences.getPlayerType(this);

        // The player is bound with a START action intent and player type 0; BIND_AUTO_CREATE
        // creates the service when it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                0);
            bindService(intent, playerConnection,
                Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound only when no binding is active; its connection callback sets
        // the flag.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Only the player's state, now-playing text, position, track-change and error broadcasts
        // reach this receiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Usually runs before the service connects, so the bar starts disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Gets the preferences used to persist the playlist modes.
     *
     * @return the preferences.
     */
    private SharedPreferences getPrefs()
    {
        // A fixed preferences name, unlike the per-activity file that savePlaybackState writes
        // through getPreferences.
        return getSharedPreferences(
            "com.torlavo.kpopringtones.notificationskpopmobile." +
            "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            // valueOf returns a constant or throws for an unknown name, so the fallbacks below run
            // only when getPrefs gives null.
            result = Playlist.RepeatMode.valueOf(name);
        }

        // Fallback order: the local list's mode, then the service's, then OFF.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, the playback state and the current index;
     * refreshTrackList scrolls back to the stored row.
     */
    private void savePlaybackState() {
        int listIndex = 0;

        if (trackLayoutManager != null) {
            listIndex = trackLayoutManager.
                findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so row 0 is stored.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Without a layout manager nothing is saved, not even the playlist fields.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Undoes onStart in reverse: saves the playlist, cancels the cache sync, unbinds both
        // services, unregisters the receivers and drops cached views.
        super.onStop();
        // The save is skipped while the manager is already saving.
        if (playlistExpandable &&
            !Audio230352_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind-requested flag is reset too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // These views are looked up again after restart; updateSeekBar also uses a null title view
        // as its cue to fetch the now-playing text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Returns <code>true</code> if this activity's playlist is playing on
     * {@link #audioService}, otherwise returns <code>false</code>.
     */
    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a list matching this one, even when stopped or paused;
        // it does not check whether audio is playing.
        return (audioService != null) && (playlist != null)
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return true;
        }
        int phoneType = telephony.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below Android 6.0 the write-settings permission is granted at install, so the check always
     * passes there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        // From API 23 the system decides through Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected void setContentView()
    {
        super.setContentView(R.layout.audio_main);
    }

    /**
     * Keeps statusText in step with the label even when the view is missing, so the saved state
     * holds the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)
                findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The view is looked up on first use and reused; the blink timer also works on it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The timer is started without resetting the label's visibility.
     */
    private void startBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink only when the label exists, and leaves the label visible so it is not stuck
     * hidden.
     */
    private void stopBlinkTimer() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the bar to 0 and the label to 0:00, looking up the bar first if it is missing.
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

    /**
     * Returns <code>true</code> if the cached file for the given URI exists.
     */
    private boolean cachedFileExists(String uri) {
        // False for a missing cache service or an empty URI; otherwise checks the file at the path
        // the cache service gives for that URI.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Gives the display name used in error messages about setting a sound.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            // Only the three RingtoneManager types are accepted; callers in this class pass no
            // other.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the ringtone type. Then it starts SetRingtoneService with the item, the
     * folder and the type; that service reports back by broadcast.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // The storage check comes first so each failure can name the sound type in its message.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            final int error = R.string.error_no_playlist;
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index gives null and ends in the could-not-get-item message.
        AudioItem selectedItem = (playlist.isValidIndex(itemIndex))
            ? playlist.getItem(itemIndex) : null;

        if (selectedItem != null) {
            if (selectedItem.type.isLive()) {
                Toast.makeText(this,
                  getString(R.string.unable_to_set_live_stream,
                  getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // Don't try to set ringtone if there is no telephony service.
            if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // Start the service to save the ringtone.
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The whole item is sent as a parcelable extra, together with the playlist folder and
            // the ringtone type.
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM",
                selectedItem);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(intent);
        } else {
            final int error = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for one track. Example: title "T", album "A", year "Y" gives "T (A,
     * Y)"; title "T" with only artist "R" gives "T (R)". The URL follows after a space when the
     * item has one; without a title only the URI is used.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Album, artist and year are joined with commas inside brackets, each only when
                // non-empty, in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                } else {
                    text = title;
                }

                // A URL is added only when the item reports one.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title the URI alone is used, or nothing when it is empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // The result always goes through the listening-to format, even when the built text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 leaves the bar colour unchanged; the foreground is passed on, where
        // -1 again means use the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showStatusToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and then reused.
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
     * Starts the playlist manager to expand this activity's playlist from
     * its track resources.
     */
    private void expandPlaylist() {
        // Sends the expand request to the playlist manager with the four resource arrays and a
        // file name, and asks it to save once expanded.
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio230352_PlaylistManager.class);

        // The expander carries only id, source, modes and class name; the tracks are built by the
        // manager from the resource ids in the intent.
        Playlist.PlaylistExpander expander = new
                Playlist.PlaylistExpander(this);

        expander.id = ("Audio230352/playlist_712534_617121_230352");
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = (this.getClass().getName());

        // The configured list is handed over through a static setter before the service starts, so
        // the manager can read it.
        Audio230352_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio230352_track_files);
        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio230352_track_titles);
        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio230352_track_descriptions);
        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio230352_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230352_playlist.json");
        // The expanded list is saved by the manager itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that count as parents of this one.
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Saves the playlist using {@link Audio230352_PlaylistManager}.
     */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself goes through the static
        // setter below.
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.action.SAVE",
            null, this, Audio230352_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230352_playlist.json");

        // Must come before startService so the manager finds the list to save.
        Audio230352_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startPlaylistLoad(long maxAgeMs)
    {
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
        // expansion.
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.action.LOAD",
            null, this, Audio230352_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230352_playlist.json");
        // The manager receives the maximum age in milliseconds, 0 or one day as passed by the
        // callers.
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMs);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when both lists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                // When the service list equals the old local list, no index is carried over and
                // only the playback state is copied below.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service playing an unrelated list is not replaced, and the method ends
                    // early.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept when its item is the service's
                    // current item; otherwise the current item is looked up in the new list.
                    int currentIndex = serviceList.getCurrentIndex();
                    if ((currentIndex == -1) ||
                        !AudioItem.areSame(serviceList.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem selectedItem = audioService.getCurrentItem();
                        if (selectedItem != null) {
                            // Looked up by item first, then by URI. Example: the playing URI sits
                            // at row 5 of the new list, so the new list's current index becomes 5.
                            currentIndex = newPlaylist.indexOf(selectedItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(selectedItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the rows show the track that is already playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no service list at all the new list is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The adapter is created once and later only given the new list. The scroll position comes
     * from savePlaybackState. On a first launch, playback of track 0 starts if the service is
     * stopped, or paused on a different list.
     */
    private void refreshTrackList() {
        // Nothing is refreshed before onCreate has found the list view.
        if (trackList == null) {
            return;
        }

        // The adapter is built with this activity as both its click listener and its context-menu
        // listener.
        if (trackList.getAdapter() == null) {
            RecyclerView.Adapter adapter;
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio230352);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position stored by savePlaybackState is applied to the new rows.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Needs a connected service; when it is not yet bound, onServiceConnected makes the same
        // check later.
        if ((needsPlaylistRefresh && (playlist != null)) && (audioService != null)) {
            boolean match = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                playTrackAt(0);
            }

            needsPlaylistRefresh = false;
        }
    }

    /**
     * Selects the track locally, hands the list to the service and starts playback at the index;
     * if the service is not bound yet it binds with the same play intent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The local index is set even when playback cannot start, so the selection still
            // moves.
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter; a missing adapter or item, or no service, ends here.
        PlaylistAdapter adapter = (PlaylistAdapter)
                trackList.getAdapter();
        AudioItem selectedItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem == null || audioService == null) {
            return;
        }

        // Auto-play is off and start index 0; the play intent's index selects the track.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        final String action = audioService.getPlayAction();
        Intent intent = new Intent(action, null, this, audioService.getClass());
        // The index is sent as an intent extra to the service.
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);

        startService(intent);

        // Clearing the cached title view makes updateSeekBar fetch the new now-playing text.
        trackTitleView = null;
        // Without a binding the play intent is also used to bind, and onServiceConnected updates
        // the bar later.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Expands the refresh entry's action view. Before the menu exists the request is kept in
     * progressPending, which onCreateOptionsMenu honours.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItem menuItem = refreshMenuItem;

            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
            progressPending = false;
        } else {
            // The flag is also saved in the instance state, so the animation survives recreation.
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if present, and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItem menuItem = refreshMenuItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
        }
        progressPending = false;
    }

    /**
     * Updates the seek bar and related labels based on the current player
     * state.
     */
    private void updateSeekBar() {
        // The bar is looked up again every time, since onStop clears it.
        seekBar = (SeekBar)
            findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is disabled when the service holds a different list or no service is
            // connected.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max and progress are in the units the service reports; the time labels
                    // format the same values.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    final String text;
                    // -1 means no known position; the bar and label then show 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    final String durationText;
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTimeText(durationText);

                    // The updater loop starts only while playing; it stops when isPlaying turns
                    // false.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only while the service holds this list;
                // progress changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar s, int p,
                            boolean fromUser) {
                        // The label follows the drag even when seeking is not allowed.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(p);
                            }
                            setCurrentTimeText(TimeFormatter.format(p));
                        }
                    }
                });
                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Receives the result and error broadcasts of SetRingtoneService; it is registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the manager's loaded or expanded list, puts back the saved modes, syncs it with the
     * service, redraws the rows and indicators, and manages the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded list is saved again and then shown.
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local list is replaced: true when the service has no list
                // or its list matches the old local one, false with no service at all.
                boolean sameAudioService = (audioService != null) ?
                    ((audioService.getPlaylist() != null) ? audioService.
                    getPlaylist().matches(playlist) : true) : false;

                // The saved modes are read first and overwrite whatever modes the loaded list
                // carries.
                Playlist.RepeatMode repeatMode = Audio230352.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio230352.this.getShuffleMode();
                Playlist tempPlaylist = Audio230352_PlaylistManager.getCurrentPlaylist();
                // A null list from the manager leaves the screen unchanged.
                if (tempPlaylist != null) {
                    Audio230352.this.playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    // Saved again after the list is adopted.
                    savePlaylist();
                    // Also hands the list to the service when it was showing the old local list.
                    if (sameAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If paused, start the blink timer.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused))
                    {
                        startBlinkTimer();
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded list but without saving, since the expand request
                // asked the manager to save; the spinner stops either way.
                boolean sameAudioService = (audioService != null) ?
                    ((audioService.getPlaylist() != null) ? audioService.
                    getPlaylist().matches(playlist) : true) : false;
                Playlist.RepeatMode repeatMode = Audio230352.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio230352.this.getShuffleMode();
                Playlist tempPlaylist = Audio230352_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Audio230352.this.playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    // Passes the new list to the service only when it held the old one.
                    if (sameAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no list.
                stopRefreshAnimation();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230352.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses are ignored.
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name it does not know.
                    PlaylistStatus valueStatus = PlaylistStatus.valueOf(status);
                    switch (valueStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the bar, buttons, title and rows from the player's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service holds some other list or is not connected.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                    0);
                // The state name in the extra selects the case.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button already shows and the bar and label reset
                    // to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is cleared unless it already shows the no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinkTimer();
                        // The no-track text is kept so it stays on screen after a stop.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole bar, which also restarts the updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();
                        break;
                    // Paused shows the play button and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so the current track's row reflects the
                // new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes in its own extra, defaulting to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the player is stopped, unless the title already
                // shows the no-track text.
                if ((title != null) && (title.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                } else {
                    // Empty or missing text shows the no-track text.
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String message = intent.getStringExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * In the background, brings each playlist item's cache entry in line with the player: clears
     * flags, queues downloads, stops stale playing states and marks the current track. It returns
     * whether anything changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cache service and player the task reads.
         */
        Audio230352 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The whole sync is skipped without a playlist or a cache service.
            Playlist localPlaylist = host.playlist;
            boolean shouldSave = false;

            if ((localPlaylist != null) && (host.cacheService != null)) {
                boolean cleanUnused = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                // With a player connected, the current item is the player's only when the player
                // holds this list; otherwise the empty item, which matches no row.
                if (host.audioService != null) {
                    boolean playlistMatch = host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatch
                        ? host.audioService.getCurrentItem() : AudioItem.empty();

                    int n = host.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Checked once per row and used both for stale-state cleanup and for
                            // marking the current track.
                            boolean isCurrentItem = item.matches(currentItem);

                            // Only entries the cache service already holds are flag-checked and
                            // queued.
                            if (host.cacheService.contains(uri)) {
                                CacheItem cacheItem = host.cacheService.getItem(uri);

                                // A flag stays only when the setting is on and the cached file
                                // exists. Example: a flagged entry with the setting off is
                                // unflagged, and the change is recorded.
                                if (cacheItem.flagged &&
                                    !(cleanUnused && host.cachedFileExists(uri)))
                                {
                                    host.cacheService.setFlag(uri, false);
                                    shouldSave = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are downloaded when auto-download is on, but only
                                // cacheable, non-live items.
                                if (autoQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playlistMatch || !isCurrentItem))
                                {
                                    // A row still marked playing or streaming that is not the
                                    // current track of this list is set to stopped.
                                    host.cacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    shouldSave = true;
                                }
                            }

                            // The current track gets streaming or playing from the player, or
                            // paused; when the player is stopped the row is skipped by continue.
                            if (playlistMatch && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current row's state as it is.
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                host.cacheService.setStatus(uri, newState);
                                shouldSave = true;
                            }
                        }
                    }
                } else {
                    // With no player connected only the flags are checked.
                    int n = host.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Same flag rule as above: unflag unless the setting is on and the
                            // file exists.
                            if (host.cacheService.contains(uri) &&
                                host.cacheService.getItem(uri).flagged &&
                                !(cleanUnused && host.cachedFileExists(uri)))
                            {
                                host.cacheService.setFlag(uri, false);
                                shouldSave = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.cacheService;
            }

            // The Boolean result tells onPostExecute whether any entry changed.
            return new Boolean(shouldSave);
        }

        /**
         * Refreshes the track list if any cache entries changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list view
            // still exists.
            if ((!isCancelled()) &&
                ((Boolean) result).booleanValue() &&
                (host.trackList != null))
            {
                RecyclerView.Adapter adapter =
                        host.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
