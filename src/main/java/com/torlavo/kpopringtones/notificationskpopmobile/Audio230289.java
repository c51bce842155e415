/*
 * Runs a screen that lists the audio tracks of one playlist, drives playback through a bound
 * AudioService, and lets the user set a track as ringtone, notification or alarm sound. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio230289_PlaylistManager service, whose results come back as broadcasts. onStart binds the
 * player and cache services and registers three receivers; onStop saves the playlist, unbinds and
 * unregisters, so every binding and receiver lives only between those two calls. The local
 * playlist and the service's playlist are compared with matches(); most controls act on the
 * service only while that comparison holds. Track details are fetched by a background task behind
 * a progress dialog and shown in a second dialog whose contents survive recreation through the
 * saved bundle.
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
 * Acts as click listener for the player buttons and as the item-click and context-menu listener
 * that PlaylistAdapter calls back, so one object handles every user action on the screen.
 */
public class Audio230289 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static and therefore shared by every instance of this screen; it is only read by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Holds the swatch color last received in onToolbarSwatchReady, which also paints the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle so it can be saved in the bundle and compared
     * with the no-track string when playback stops.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A running cache reconcile task; onStop cancels it and drops the reference so no result is
     * applied after the screen stops.
     */
    private CacheUpdateTask cacheTask;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog can fill its text views and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below are written by fillTrackInfo or restored from the bundle, read by
     * onPrepareDialog to fill dialog 2, and saved again in onSaveInstanceState, so an open info
     * dialog reappears with the same text and scroll after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; it is set before dialog 3 is shown, cleared when a
     * result arrives, on cancel and in onDestroy, and saved under "GettingTrackInfo" so a fetch
     * restarts after recreation.
     */
    AudioItem currentItem;
    /**
     * The running details task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask fetchTask;
    /**
     * Holds the uri of the last live stream whose metadata fetch failed; onPrepareDialog skips the
     * network fetch for that same uri and shows empty details at once. Declared volatile so a
     * write made on another thread is seen when it is read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays allow expansion; it decides between loading a saved
     * playlist and building one from resources, and whether the playlist is saved in onStop and
     * reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch (no saved bundle). The first point where both the playlist and
     * the bound service exist, either refreshList or onServiceConnected, may start track 0 and
     * then clears it, so this happens at most once.
     */
    private boolean autoScrollPending;
    private boolean configurationChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; it follows playlistExpandable and is saved in the
     * bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is shown; its OK and cancel handlers clear it, and onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private LoadTask cacheStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with AppColors.getDefaultColor, and the share text
     * falls back to AppColors.getLabel of this color.
     */
    int accentColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone action waiting for a
     * permission step; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name this holds the playlist position of the track waiting to be set, not a
     * ringtone type; -1 means nothing is pending. Both pending fields are always set and cleared
     * together.
     */
    private int pendingRingtoneType = -1;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, so repeated messages change its text rather than
     * creating a new one each time.
     */
    private Toast toast;
    /**
     * normalTint colors the main controls; activeTint, derived from it by applyToolbarColors,
     * colors the shuffle and repeat indicators in their off states. Both start at the same
     * constant until applyToolbarColors runs.
     */
    private int normalTint;
    private int activeTint;
    private boolean serviceBound;
    /**
     * True from the moment a bind is requested, so onStart does not issue a second bind before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBinding;
    /**
     * These four flags gate which context-menu entries are added and which selections are acted
     * on; with shareMenuAllowed false the share entry is neither shown nor handled.
     */
    private boolean ringtoneMenuAllowed;
    private boolean notificationMenuAllowed;
    private boolean alarmMenuAllowed;
    private boolean shareMenuAllowed;
    /**
     * When true, the share action stays in the toolbar with an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInActionBar;
    private boolean titleVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; task
     * callbacks use it to change dialogs on that thread.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read once in onCreate; -1 means it was not available.
     */
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer titleBlinker;
    private Runnable progressUpdater;

    /**
     * Sets the default player state and builds the four callback objects used later: the two
     * service connections, the blinking-time timer and the seek-bar updater. No views are touched
     * here, since none exist before onCreate.
     */
    public Audio230289() {
        super();
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.normalTint = -536870913;
        this.activeTint = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuAllowed = true;
        this.notificationMenuAllowed = true;
        this.alarmMenuAllowed = true;
        this.shareMenuAllowed = false;
        this.shareInActionBar = false;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and the service instance is taken from its
                // serviceRef, so this connection only works with services that return that binder
                // type.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Refreshes the seek bar first so the controls reflect the service's state even
                // when no playlist has loaded yet.
                refreshSeekBar();
                // A service that was already paused when this screen connected gets the blinking
                // time display, the same as a Paused broadcast would give it.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                    titleBlinker.start();
                }
                // If the service already holds a non-empty list that matches ours, this screen
                // adopts the service's object so both share one current index and state; if the
                // service holds nothing, it is given our list. A non-empty, non-matching service
                // list is left alone, so another playlist keeps playing.
                if (playlist != null && audioService != null) {
                    final Playlist playlist = audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio230289.this.playlist.matches(playlist)) {
                            Audio230289.this.playlist = playlist;
                            // Every hand-over in this class resets startIndex to 0 and turns
                            // autoplay off, so giving the service a list never starts playback by
                            // itself; playback starts only from an explicit play intent.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(Audio230289.this.playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Same start rule as refreshList: track 0 is played when the service is
                    // stopped, or paused on a different list. The flag is cleared either way so a
                    // later connection does not start playback again.
                    if (autoScrollPending) {
                        if (audioService.isStopped() || audioService.isPaused() && !Audio230289.this.playlist.matches(audioService.getPlaylist())) {
                            playTrack(0);
                        }
                        autoScrollPending = false;
                    }
                }
                // Icons come from saved preferences, not from the service, so the indicators keep
                // the user's last choice across launches.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only serviceBound is cleared here; serviceBinding stays as it was until onStop
                // resets both.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // Same binder unwrapping as the player connection; the cache service must return a
                // ServiceBinder too.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                // As soon as the cache service connects it is given the file name for this
                // screen's cache data.
                cacheService.requestSave("Audio230289_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                cacheBound = false;
                // Dropping cacheStatus with the connection keeps no load status from a service
                // that is gone.
                cacheStatus = null;
            }
        };
        // Each tick flips the time text between visible and invisible. Every state except
        // Paused stops the timer and forces the text visible, so it is never left hidden.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleVisible = !titleVisible;
                }
            }
        });
        // Reads the service position, writes it to the seek bar and the time text, and reposts
        // itself every 1000 ms only while the service reports playing, so the loop stops by itself
        // on pause or stop. A position of -1 is read as no position and shown as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null && seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio230289.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Audio230289.this.setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item inside the listening_to string. Details in parentheses
     * follow the title when any exist: artist first, then album and year after commas. For title
     * "Song", album "Best", year "2001" and no artist the result is "Song (Best, 2001)"; year
     * alone gives "Song (2001)". When the item has a url, a space and the uri are appended. With
     * no title the uri alone is used, and with neither the inner text stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) {
                            details = details + ", " + album;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(!hasAlbum) {
                        if(hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                if(item.hasUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * First storage step of setting a sound. The request code and position are stored so the
     * asynchronous paths, the rationale dialog and the permission result, can finish or cancel the
     * action. When the permission is already held the sound is set at once: codes 1, 2 and 3
     * become ringtone types 1, 2 and 4. Any other code does nothing, but the pending values are
     * still cleared.
     */
    private void requestRingtonePermission(int request, int position) {
        this.pendingPermissionRequest = request;
        this.pendingRingtoneType = position;
        // Without storage access granted, it is asked for before setting a sound.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The system reports that a rationale should be shown after an earlier refusal; in
            // that case the user sees an explanation dialog first and the system request comes
            // only from its OK button.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        // Only the positive button goes on to the system permission request, and
                        // it reuses the stored request code.
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio230289.this.pendingPermissionRequest = -1;
                            Audio230289.this.pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio230289.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio230289.this.pendingPermissionRequest);
                            break;
                        default:
                            Audio230289.this.pendingPermissionRequest = -1;
                            Audio230289.this.pendingRingtoneType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio230289.this.pendingPermissionRequest = -1;
                        Audio230289.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                // The stored request code is used as the permission request code, and
                // onRequestPermissionsResult reads pendingRingtoneType to find the track once the
                // user answers.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            }
        } else {
            switch(request) {
            case 1:
                this.setRingtone(position, 1);
                break;
            case 2:
                this.setRingtone(position, 2);
                break;
            case 3:
                this.setRingtone(position, 4);
            }

            this.pendingPermissionRequest = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist. maxAgeMillis is
     * passed through as a limit on the saved file's age; onCreate passes one day, or 0 when a
     * track info dialog is being restored. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.action.LOAD", null, this, Audio230289_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230289_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * False for a null uri and for the uri stored as the last failed stream, so a stream that
     * failed once is not queried again until another one fails.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Turns a fetched result into the dialog fields. A non-empty song title is appended after a
     * blank line: item title "Radio" and song "Track" give "Radio", two line separators, then
     * "Track". The listener block lists online or offline (nonzero status means online), current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always cleared, so those dialog sections stay hidden after any fetch.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // TrackInfo2.empty() is compared by reference, so the empty result passed on error takes
        // the plain path with no listener block.
        if(info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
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
     * Called from the task listeners when a fetch ends. fetchTask and currentItem are cleared
     * right away, so recreating the screen after this point does not restart the fetch. The dialog
     * changes are posted to the handler: the progress dialog 3 is removed, the fields are filled,
     * the scroll position is reset to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.fetchTask = null;
        this.currentItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio230289.this.removeDialog(3);
                    Audio230289.this.fillTrackInfo(item, info);
                    Audio230289.this.trackInfoScrollY = 0;
                    Audio230289.this.showingTrackInfo = true;
                    Audio230289.this.showDialog(2);
                    Audio230289.this.isNotLastBadUrl(item.uri);
                }
            });
        }

    }

    /**
     * SEQUENTIAL shows the shuffle icon in activeTint, the off look; SHUFFLE keeps the current
     * drawable and uses normalTint. Any other mode takes the early return with the off look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int tint;
            switch(mode) {
            case SEQUENTIAL:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = this.activeTint;
                break;
            case SHUFFLE:
                tint = this.normalTint;
                break;
            default:
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies the shuffle mode to both the local and the service playlist. The local list is
     * shuffled first; the service list is shuffled only when no local list exists or its order
     * differs from the local one, so a list shared by both is not shuffled twice. The mode is then
     * shown on the icon, written to preferences with commit, which writes before returning, and
     * announced only when a message is given; the options menu passes null and so stays silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * OFF shows the plain repeat icon in activeTint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in normalTint after the final setColorFilter. Any
     * other value takes the early return with the off look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(view != null) {
            int tint;
            switch(mode) {
            case OFF:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = this.activeTint;
                break;
            case ONE_TRACK:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = this.normalTint;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                tint = this.normalTint;
                break;
            default:
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                return;
            }

            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The service gets the mode first so playback follows it at once, then the local list, the
     * icon and the "REPEAT_MODE" preference. getRepeatMode reads that preference, so the stored
     * value decides the next step when the repeat button cycles.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and outside touches, so each caller can clear its
     * pending state on every way out of the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service reports playing and holds our list;
     * otherwise play is shown. Exactly one of the two is visible, and both views are looked up
     * lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if(playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * path the cache service gives for that url.
     */
    private boolean hasCachedFile(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    /**
     * Shown when the app cannot yet write system settings. OK opens the system screen for this
     * package with request code 50; onActivityResult then checks the grant and continues with the
     * storage step using the values stored here. Cancel and dismissal clear the pending action.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingPermissionRequest = type;
        this.pendingRingtoneType = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Audio230289.this.pendingPermissionRequest = -1;
                    Audio230289.this.pendingRingtoneType = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                    Audio230289.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Audio230289.this.pendingPermissionRequest = -1;
                    Audio230289.this.pendingRingtoneType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio230289.this.pendingPermissionRequest = -1;
                Audio230289.this.pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service while carrying over what is playing. When the
     * service's list differs from ours but matches the new one, its current index is reused if the
     * item there is the item being played; otherwise the playing item is searched in the new list
     * by item, then by uri. Example: the old index 3 is stale and the playing item sits at 5 in
     * the new list, so 5 becomes current. A service list matching neither leaves the service
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.isEqualTo(this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if(playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows and controls drawn
                // from it show the right state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached when the service has no list yet or when the sync above passed, so an empty
            // service always receives the new list.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the one cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    private void setTotalTime(String text) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * A tint of -1 means use the toolbar theme's text color; if that theme attribute does not
     * resolve, normalTint keeps its previous value. activeTint is the theme's inactive variant of
     * normalTint. Shuffle and repeat get activeTint here whatever their mode, and their
     * mode-specific tint returns on the next updateShuffleIcon or updateRepeatIcon call.
     */
    private void applyToolbarColors(final int tint) {
        if (tint == -1) {
            final int resolveThemeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resolveThemeRef != 0) {
                this.normalTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveThemeRef));
            }
        } else {
            this.normalTint = tint;
        }
        this.activeTint = this.normalTint;
        final int resolveThemeRef2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resolveThemeRef2 != 0) {
            this.activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resolveThemeRef2), this.normalTint);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.normalTint);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.normalTint);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.normalTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and, for type 1 only, that the device has a phone; each
     * failure shows its own long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back with RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtone(int position, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(this.hasPhone() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the time view up lazily and caches it; the blinker and the broadcast handlers use the
     * same cached field.
     */
    private void setCurrentTime(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Makes the position current in the local list and reads the row item from the adapter. With
     * an item and a service, the list is handed over and a play intent carrying TRACK_INDEX is
     * started. trackTitleView is cleared so the next refreshSeekBar looks the view up again and
     * writes the service's now-playing text. If not yet bound, the same intent is used to bind.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        } else {
            item = null;
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshSeekBar();
            }
        }

    }

    /**
     * Returns "audio_event"; the call sites around analytics use it together with
     * getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only types 1, 2 and 4 have names; 3 and any other value throw IllegalArgumentException. The
     * alarm menu request code 3 must therefore be turned into type 4 before it reaches
     * setRingtone, which calls this on its error paths.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        case 4:
            resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. An empty
     * playlist with this screen's id, modes and class name is placed in the manager first, then
     * the array resource ids are sent with SAVE_AFTER_EXPANDING set. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh animation runs until that or an expansion error stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio230289_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230289/playlist_712534_617121_" + "230289";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Audio230289_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230289_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230289_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230289_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230289_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230289_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, so the adapter and its
     * listeners are built once. The list is scrolled to the "listIndex" saved by
     * savePlaylistState, which is 0 when nothing was saved.
     */
    private void refreshList() {
        if(this.playlistView != null) {
            if(this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio230289));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.autoScrollPending && this.playlist != null && this.audioService != null) {
                boolean sameList = this.playlist.matches(this.audioService.getPlaylist());

                // Reads as isStopped() || (isPaused() && !sameList). Track 0 is started while
                // the service is stopped, or when it is paused on some other list.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrack(0);
                }

                this.autoScrollPending = false;
            }
        }

    }

    /**
     * A shared preferences file for the modes, separate from getPreferences, which holds the
     * per-screen list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so with a preferences object the result is never null and
     * the fallbacks below are reached only when no preferences exist. A stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode;
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if(this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode: the stored name defaults to SEQUENTIAL, and a stored name
     * that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode;
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if(mode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, so refreshList can
     * scroll back there. Playback state and current index are added only when a playlist exists.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True whenever the service holds a list matching ours, whether or not anything is playing;
     * the name refers to the list, not to play state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so this is always true
     * there.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager is counted as having a phone. This decides whether the ringtone option is offered and whether type 1 may be set.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view is expanded now; otherwise the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressWhenReady = pending;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending request, so no
     * stale animation starts after the menu is rebuilt.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call, since onStop clears it. It is enabled only while
     * the service holds our list; then the maximum is the duration, the position and total time
     * are written, and the update loop starts if playing. An unprepared service leaves the bar at
     * 0. The change listener seeks only on user drags and only while the lists still match.
     */
    private void refreshSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    String timeText;
                    if(position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTime(timeText);
                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }

                    this.setTotalTime(timeText);
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio230289.this.audioService != null) {
                            if(Audio230289.this.isPlayingCurrentPlaylist()) {
                                Audio230289.this.audioService.seekTo(progress);
                            }

                            Audio230289.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The manager reads the playlist from its static current slot, so that slot is set before the
     * save intent is started; the service then writes the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.action.SAVE", null, this, Audio230289_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230289_playlist.json");
        Audio230289_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored, so only real rows start playback.
     */
    @Override
    public final void onItemClick(int position) {
        if(position >= 0) {
            this.playTrack(position);
            Audio230289.getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Each entry carries the row position as its item id and the action as its group id;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share. The ringtone entry also needs a phone, matching the check setRingtone makes
     * for type 1.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneMenuAllowed && this.hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio230289_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource instead of code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The grant is checked again rather than
     * trusting resultCode; if granted and an action is pending, the storage step continues with
     * the stored code and position, otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingPermissionRequest != -1 && this.pendingRingtoneType != -1) {
                    this.requestRingtonePermission(this.pendingPermissionRequest, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionRequest = -1;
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
     * Play hands our list to the service and starts play at the local current index with player
     * type 0. Pause and stop go straight to the service. Previous and next move the service when
     * it holds our list; otherwise only the local current index moves and the adapter redraws.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    Playlist current = this.playlist;
                    if(current != null) {
                        trackIndex = current.getCurrentIndex();
                    }

                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio230289.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * An item id of -1 goes to the superclass; any other id is a row position and the group id
     * picks the action. The sound actions, groups 1 to 3, first need the write-settings grant and
     * then the storage grant. Groups 11 to 19 act on the cache or the player, using intents to
     * AudioCacheService when the cache service is not bound. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if(menuItem.getItemId() == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int position = menuItem.getItemId();
            int groupId = menuItem.getGroupId();
            if(groupId == 6) {
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if(item != null) {
                        item.type.isLive();
                        this.currentItem = item;
                        // Showing dialog 3 leads to onPrepareDialog, which reads currentItem and
                        // starts the details fetch.
                        this.showDialog(3);
                    }
                }
            } else {
                Intent intent;
                switch(groupId) {
                case 1:
                    if(this.ringtoneMenuAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuAllowed) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem item = this.playlist.getItem(position);
                            if(item != null) {
                                String text = this.buildNowPlayingText(item);
                                String shareText = text;
                                if(text.length() == 0) {
                                    // Share fallback for an empty text: the listening_to string
                                    // filled with the accent color's label.
                                    shareText = this.getString(R.string.listening_to, AppColors.getLabel(this, this.accentColor));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        // Live streams and items that are not cacheable are never downloaded;
                        // groups 11 and 12 differ only in the autoplay argument.
                        if(item != null && item.isCacheable() && !item.type.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if(item != null && item.isCacheable() && !item.type.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                            } else {
                                intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if(item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(position);
                    break;
                case 16:
                    // Pause and stop from a row act only when the service holds our list and that
                    // row is its current track, so another row's menu cannot stop the playing one.
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case 18:
                    // Restart rewinds the service only for the current row; for other rows it just
                    // resets the cached item's version to 0. The list redraws only when something
                    // changed.
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setItemVersion(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setItemVersion(this.playlist.getUri(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if(item != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                            } else {
                                intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
                }

                Audio230289.getEventName();
                this.getActivityTitleForAnalytics();
            }

            return true;
        }
    }

    /**
     * Sets up the controls, list and colors, restores saved dialog and refresh state, then chooses
     * the playlist source. When the manager is not already loading, an expandable list is loaded
     * from its saved file and any other is built from resources at once. When a load is running,
     * only expandability is recomputed on a fresh start and the refresh animation resumes while
     * expanding.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setToolbarTitle(R.string.Audio230289_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls can still find it
            // in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells the list that adapter changes do not change its own size, so
        // notifyDataSetChanged redraws rows without resizing the view.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = AppColors.getDefaultColor(this);
        }

        boolean showingInfo = false;
        boolean gettingInfo = false;
        if(savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            showingInfo = this.showingTrackInfo;
            // The bundle key "LastBad7Html" must stay equal to the one written in
            // onSaveInstanceState.
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.currentItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if(this.currentItem != null) {
                gettingInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // True only for a fresh launch, so a recreated screen never auto-starts track 0.
        this.autoScrollPending = savedState == null;
        if(!Audio230289_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230289_track_types, R.array.Audio230289_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if(!showingInfo && !gettingInfo) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day. With an info dialog shown or
                    // being fetched, 0 is passed instead.
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230289/playlist_712534_617121_" + "230289";
                Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio230289_track_files, R.array.Audio230289_track_titles, R.array.Audio230289_track_descriptions, R.array.Audio230289_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.className = this.getClass().getName();
                // The resource-built list is complete at once, so refreshList can show it without
                // waiting for a broadcast.
                this.playlist = withResources.build();
                this.refreshList();
            }
        } else {
            if(savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio230289_track_types, R.array.Audio230289_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio230289_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the theme-derived tint until onToolbarSwatchReady supplies one.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog, and both ways of
     * closing it clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling
     * it cancels the fetch and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Audio230289.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio230289.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(Audio230289.this.fetchTask != null) {
                        Audio230289.this.fetchTask.cancel(true);
                        Audio230289.this.fetchTask = null;
                        Audio230289.this.currentItem = null;
                        Audio230289.this.removeDialog(3);
                    }

                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays only when it belongs in the toolbar. The refresh item is kept only when
     * needRefreshAction is set, and any animation requested before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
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
     * The blinker is stopped and the fetch cancelled so neither touches views after destruction;
     * the service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.titleBlinker.stop();
        if(this.fetchTask != null) {
            this.fetchTask.cancel(true);
            this.fetchTask = null;
        }

        this.currentItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the list position before expanding, so the rebuilt list scrolls back. Share
     * prefers the service's now-playing text plus the playing item's url; without a prepared
     * service it uses the local current item. An empty text falls back to the accent color label.
     * The repeat items need a playlist, otherwise the superclass handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch(menuItem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            this.savePlaylistState();
            this.expandPlaylist();
            Audio230289.getEventName();
            this.getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.share:
            String text = "";
            if(this.audioService != null && this.audioService.isPrepared()) {
                String trackName = this.audioService.getNowPlayingText();
                if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, trackName);
                }

                AudioItem playingItem = this.audioService.getCurrentItem();
                if(playingItem != null && playingItem.hasUrl()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + playingItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }

            String shareText = text;
            if(text.length() == 0) {
                shareText = this.getString(R.string.listening_to, AppColors.getLabel(this, this.accentColor));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            break;
        case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        default:
            handled = false;
        }

        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here means the list position is stored before any stop or recreation that follows.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.configurationChanging = false;
    }

    /**
     * For dialog 2 each section is shown only when its text is non-empty and hidden, heading and
     * divider included, otherwise. The scroll position is restored in a posted runnable so it runs
     * after the dialog is laid out. For dialog 3 the fetch starts: live streams use
     * StreamMetadataTask unless the uri failed last time, assets use AssetInfoTask, and other
     * items use FileInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore sits inside the description branch, so the saved
                        // position is applied only when a description exists.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio230289.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            final AudioItem item = this.currentItem;
            if(item != null) {
                if(item.type.isLive()) {
                    if(this.isNotLastBadUrl(item.uri)) {
                        this.currentItem = item;
                        TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onTrackInfoError(String source, Exception e) {
                                // The uri is stored before the empty result is shown, so reopening
                                // details for the same stream skips the network.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        };
                        StreamMetadataTask remoteTask = new StreamMetadataTask(taskListener);
                        this.fetchTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    this.currentItem = item;
                    TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public final void onTrackInfoError(String source, Exception error) {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    };

                    // Assets are opened here on the calling thread; only the reading of the opened
                    // descriptor happens in the task.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        this.fetchTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog removed through the handler, so the spinner does not
                            // stay up.
                            e.printStackTrace();
                            this.fetchTask = null;
                            this.currentItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio230289.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask remoteTask = new FileInfoTask(taskListener);
                        this.fetchTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch, for example after a restore without one, the progress
                // dialog is removed at once.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio230289.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens; unknown repeat modes fall back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem2 = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem2 = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem2 = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }
        MenuItem menuItem3 = menu.findItem(R.id.repeat_mode);
        if (menuItem3 != null) {
            SubMenu subMenu2 = menuItem3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem menuItem4 = subMenu2.findItem(checkedId);
                if (menuItem4 != null) {
                    menuItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The pending values are cleared after every request code, including those passed to the
     * superclass, so a refused or interrupted request leaves nothing pending.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before reading it. Codes 1, 2 and 3 map to ringtone types
            // 1, 2 and 4, the same as in requestRingtonePermission.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingRingtoneType, 4);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * On return to a stopped screen with an expandable list, the manager's status picks the work:
     * EXPANDED rebuilds the list, SAVED reloads the file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus plStatus = Audio230289_PlaylistManager.readStatus(this);
            if (plStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (plStatus == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the screen is being recreated for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the dialog only while it is shown; otherwise the last
     * stored value is saved. Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.currentItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.currentItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * serviceBinding keeps onStart from binding twice before onServiceConnected. A null receiver
     * field means "not registered", and onStop restores
     * that state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        this.refreshSeekBar();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache task, unbinds
     * both services and unregisters all receivers, setting each field back to its unbound state.
     * The cached title view and seek bar are dropped so the next onStart looks them up again, and
     * any refresh animation is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio230289_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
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
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A color of -1 leaves the controls background unchanged; the tint is passed on either way,
     * and -1 there selects the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int tint) {
        if (color != -1) {
            this.toolbarColor = color;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(tint);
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
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the saved modes, sync it into the service and refresh the list; LOADED also saves the
     * list, refreshes the seek bar and resumes blinking if paused, while EXPANDED stops the
     * refresh animation. NOT_LOADED falls back to expansion, and an ERROR with ERROR_EXPANDING
     * stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean playlistLoaded = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            // Only hand the new playlist to the service when it is not playing another playlist
            boolean handToService = true;
            if (playlistLoaded) {
                // The decision compares the service list with the local list from before the swap.
                // A service with no list keeps handToService true, and a null service makes it
                // false, so the calls below never see a null service.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio230289_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio230289_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230289.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds our list, so another playlist's playback
     * never changes these controls. The STATE extra must be a PlaybackState name for valueOf to
     * succeed. After any state change the adapter redraws so rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the pause button, stops blinking with the time visible and
                    // resets progress to 0:00 before the new track starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no-track
                        // string, so that string is kept.
                        if (statusText != null && !statusText.equals(Audio230289.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshSeekBar();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTime(TimeFormatter.format(intExtra));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track string. A real text is blanked
                // when the service is stopped and the title is not the no-track string, which
                // matches the Stopped handling above.
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = Audio230289.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(Audio230289.this.getString(R.string.no_track))) {
                    stringExtra2 = "";
                }
                setTrackTitle(stringExtra2);
            } else {
                // TRACK_CHANGED needs no work here; only ERROR puts its message into the title.
                if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action) && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                    final String stringExtra3 = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                    if (stringExtra3 != null) {
                        Audio230289.this.setTrackTitle(stringExtra3);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-item records with the playlist off the UI thread and
     * returns whether anything changed. Each item's flag is cleared unless downloads are kept and
     * its file exists. With a player, queued items are downloaded when auto-download is on, stale
     * PLAYING or STREAMING records become STOPPED, and the playing item gets STREAMING, PLAYING or
     * PAUSED. The loops check isCancelled on every item, so a cancel from onStop ends them early.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio230289 owner;

        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.owner.cacheService != null) {
                final boolean keepDownloads = CachePreferences.isCacheEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean sameList = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    // When the service plays another list, the playing item is AudioItem.empty(),
                    // so the later matches test compares each row with an empty item.
                    final AudioItem playingItem = sameList ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isPlayingItem = item.matches(playingItem);
                            if (this.owner.cacheService.contains(url)) {
                                final CacheItem cacheItem = this.owner.cacheService.getItem(url);
                                if (cacheItem.flagged && !(keepDownloads && this.owner.hasCachedFile(url))) {
                                    this.owner.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isPlayingItem)) {
                                    this.owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (sameList && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A playing item that is neither playing nor paused keeps its
                                    // cache record, and continue skips the change mark.
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the flag rule runs, since no row can be playing.
                    final int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.owner.cacheService.contains(url) && this.owner.cacheService.getItem(url).flagged && !(keepDownloads && this.owner.hasCachedFile(url))) {
                                this.owner.cacheService.setFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // A cancelled task or an unchanged cache leaves the list as it is; otherwise the
            // adapter redraws all rows.
            if (!this.isCancelled() && changed && this.owner.playlistView != null) {
                final RecyclerView.Adapter adapter = this.owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
