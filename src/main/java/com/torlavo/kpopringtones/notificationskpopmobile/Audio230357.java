/*
 * Shows a list of audio tracks, plays them through a bound AudioService, and lets the user set a
 * track as ringtone, notification sound or alarm sound. The playlist is either built from resource
 * arrays in onCreate or, when expandable, loaded or expanded by Audio230357_PlaylistManager;
 * PlaylistManagerReceiver adopts what that manager broadcasts and reconciles it with the service's
 * list. onStart binds the player and cache services and registers the receivers, and onStop saves,
 * unbinds and unregisters them. AudioServiceReceiver and a one-second loop drive the seek bar,
 * time labels and buttons, while pendingRequest and pendingIndex carry a set-as request across the
 * permission steps to SetRingtoneService.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio230357 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Minus one means no accent colour yet. onCreate replaces it with the app's default colour,
     * and the share paths pass it to AppColors.getLabel to build the fallback text.
     */
    int accentColor = -1;
    private String statusText;
    /**
     * Static, so one checker serves every instance of this activity. isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentParser = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    private int toolbarColor;
    /**
     * Together with pendingIndex, holds a set-as request while a dialog, the settings screen or a
     * permission prompt is open. The request code is 1 for ringtone, 2 for notification sound and
     * 3 for alarm sound, and -1 means nothing is pending. Every path that finishes or abandons the
     * request puts both back to -1.
     */
    private int pendingRequest = -1;
    /**
     * Playlist row that the pending set-as request applies to, or -1. onRequestPermissionsResult
     * reads it after the permission prompt returns.
     */
    private int pendingIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cancelled and cleared in onStop, so a cache pass does not outlive the visible period.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on first use by showToast and then reused, with each new message replacing the text
     * of the same toast.
     */
    private Toast toast = null;
    /**
     * Colour for the transport controls, the time labels and an active shuffle or repeat
     * indicator. applyTheme replaces this initial value with the toolbar foreground colour.
     */
    private int tintColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat indicators. applyTheme derives it from tintColor
     * through the toolbar theme.
     */
    private int iconTintColor = -536870913;
    /**
     * Each receiver field is null while its receiver is unregistered. onStart registers a receiver
     * only when its field is null, and onStop unregisters it and clears the field, so each
     * receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True only when onCreate ran without saved state. It is consumed by whichever of
     * onServiceConnected and setupList first finds both a playlist and a connected service.
     */
    private boolean needsInitialLoad;
    /**
     * Set when the activity hands over a retained instance, and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the tracks must go through the playlist manager rather than being built straight
     * from resources. It is saved across recreation, and onStop and onRestart check it before
     * saving or reloading the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefresh runs before the options menu exists. onCreateOptionsMenu starts the
     * refresh animation once it has found the refresh item, and stopRefresh clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel. It is
     * saved in instance state so the dialog contents can be rebuilt.
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated track info layout. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved while the dialog shows and
     * applied again after the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle; ///< Track title shown in the track info dialog
    String trackInfoAlbum; ///< Track album shown in the track info dialog
    String trackInfoArtist; ///< Track artist shown in the track info dialog
    String trackInfoYear; ///< Track year shown in the track info dialog
    String trackInfoShoutcast; ///< Shoutcast status shown in the track info dialog
    String trackInfoDescription; ///< Track description shown in the track info dialog
    /**
     * Track whose info is being fetched behind the progress dialog. It is saved as
     * "GettingTrackInfo", so a recreated activity still knows a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when its progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    volatile String lastBadHtml; ///< Compared against in isNewHtml()
    /**
     * Set from the binder on connect. serviceBound and serviceBinding keep onStart and playTrack
     * from binding a second time while a bind is done or under way.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Phase of the next blink tick: true means the next tick makes the time label visible again.
     */
    private boolean blinking = false;
    /**
     * The cached views below are looked up on first use. onStop drops trackTitleView and seekBar
     * so the next start finds them again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Local list shown by the adapter. After a bind or a load it may be the very object the
     * service holds, in which case both sides share its current index.
     */
    private Playlist playlist;
    private LoadTask loadTask;
    /**
     * These flags gate both the context menu entries and their handlers. Ringtone, notification
     * and alarm entries are offered, while the share entry and the share action are not.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = false;
    private boolean showShareAction = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Created during construction on the activity's thread, so runnables posted by the info
     * lookups run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int rotation = -1;
    /**
     * Refresh action in the options menu. It is null before the menu exists and when the refresh
     * item was removed.
     */
    private MenuItem refreshItem;
    /**
     * On connect it caches the service, refreshes the seek bar and restarts the blink when
     * playback is paused. It then reconciles the lists: an empty service list takes this
     * activity's playlist, and a matching service list replaces the local playlist, so both sides
     * share one object and its current index. In both cases auto-play is turned off and the start
     * index is reset to 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Must follow the assignment above, because refreshSeekBar reads audioService.
            refreshSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the activity's playlist and waits
                // instead of playing.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(audioServicePlaylist)) {
                    // The adapter is switched as well, so the rows draw the object whose current
                    // index the service moves.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioServicePlaylist);
                }
                // needsInitialLoad is true only after a fresh create with no saved state. The
                // first track is started once, if the service is stopped or paused on a different
                // list, and the flag is cleared so later binds don't restart playback.
                if (needsInitialLoad) {
                    // The comparison runs after the hand-over above, so it sees the list the
                    // service now holds. A service paused on another list also restarts at track
                    // 0.
                    boolean sameAs = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameAs)
                        playTrack(0);
                    needsInitialLoad = false;
                }
            }
            // The icons follow the modes stored in preferences, not the service's copy.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * On connect it caches the cache service and asks it to save its data to the Audio230357 cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.requestSave("Audio230357_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // loadTask is dropped along with the cache service.
            loadTask = null;
        }
    };
    /**
     * Each tick flips the current-time label between VISIBLE and INVISIBLE. INVISIBLE
     * keeps the label's space, so the control row does not shift while it blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinking) {
                    // Trace: with blinking false the label becomes INVISIBLE and the flag flips to
                    // true, so the next tick shows the label again. One full blink takes two
                    // ticks.
                    visibility = 0;
                } else {
                    visibility = 4;
                }
                timeCurrentView.setVisibility(visibility);
                blinking = !blinking;
            }
        }
    });
    /**
     * Schedules itself again every second only while the service reports playing, so a pause or
     * stop ends the loop at the next tick without the callback being removed. A position of -1
     * shows "0:00" on the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns "audio_event", with the prefix lowercased.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title, then any of artist, album and year in
     * parentheses joined by ", ", then the URL when the item has one, all wrapped in the
     * listening_to string. Example: title "Song", artist "A", no album, year "2001" and no URL
     * give "Song (A, 2001)". An item without a title uses its uri alone, and a null item passes an
     * empty string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear)
                        title = title + year;
                    title = title + ")";
                }
                // The URL follows the closing parenthesis after a space.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + audioItem.uri;
                }
                str = title;
            } else {
                // Without a title the uri becomes the whole text; if the uri is empty too, the
                // text stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    str = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Stores the request, then checks the storage write permission. Without the permission it
     * either shows the rationale dialog or asks at once, passing the request code so
     * onRequestPermissionsResult can tell which sound to set, and returns with the pending values
     * in place. With the permission it calls setAs directly and clears the pending values.
     */
    private void requestSetAs(int requestCode, final int index) {
        pendingRequest = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's positive button asks for the permission with pendingRequest,
            // which still holds requestCode at that point.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // The positive button asks for the permission using the stored request code,
                                // and anything else drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio230357.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            // The pending fields stay set, because the permission result and the dialog callbacks
            // read them.
            return;
        }
        // Request codes map onto ringtone types: 1 to 1, 2 to 2 and 3 to 4, the values getTypeName
        // accepts. Any other code sets nothing but still clears the pending request.
        switch (requestCode) {
            case 1:
                setAs(index, 1);
                break;
            case 2:
                setAs(index, 2);
                break;
            case 3:
                setAs(index, 4);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * the MAX_AGE extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver either adopts the loaded list or falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.action.LOAD",
                null, this, Audio230357_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230357_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the lookup state, then does the dialog work on the handler's thread, because lookups
     * call back from their task. The posted work removes the progress dialog, builds the title and
     * a stream status block from info, and opens the track info dialog, which onPrepareDialog
     * fills from these fields.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    removeDialog(3);
                    // No metadata means null info, or info that is the same object
                    // TrackInfo2.empty() returns, since the test compares references. The item's
                    // own title is used and the status block is left empty.
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // With a song title from the stream, the dialog title is the item title, a
                        // blank line, then the song title; with an empty song title it is just the
                        // item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
                        // A non-zero status reads as online. Each following line formats one
                        // listener or bitrate figure through a string resource, and the lines are
                        // separated by the platform line separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + separator
                                + getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + separator
                                + getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + separator
                                + getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream metadata carries no artist, album or year, so values left from an
                    // earlier file lookup are cleared and those sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current drawable with the active colour and leaves the drawable as it is.
     * SEQUENTIAL and any other mode set the shuffle drawable with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it when the mode is SHUFFLE, then to the
     * service's list. The service list is shuffled as well unless hasSameOrder reports that it
     * already matches the local order, which covers both sides holding the same object. The mode
     * is then drawn, stored under PLAYLIST_MODE and, for a non-empty message, shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                audioServicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so currentShuffleMode, which reads this preference, sees
        // the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF, and any unlisted mode, show the plain repeat icon in the inactive colour. ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain one, both in the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the indicator and stores the
     * mode under REPEAT_MODE, which currentRepeatMode reads back. Menu callers pass a null
     * message, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers a dialog dismissed without either button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only while the service plays this activity's own list. In every other
     * case the play button shows instead, so exactly one of the two is visible once both views are
     * found.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a cache service, or with a null or empty uri. Otherwise it checks that the
     * cache service's file for the uri exists on disk.
     */
    private boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new. onPrepareDialog uses it to skip a stream lookup for that one
     * uri.
     */
    private boolean isNewHtml(String str) {
        return str != null && !str.equals(lastBadHtml);
    }

    /**
     * Stores the request and offers the system screen that grants this package write-settings
     * access, started with request code 50. On return, onActivityResult checks the permission
     * again and, if it was granted, continues through requestSetAs.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingRequest = requestCode;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button opens the settings screen. A negative
                        // answer or a cancel drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                startActivityForResult(intent, 50);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    // Hands the playlist to the audio service, carrying the current track over when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing changes. A service without a list receives the
        // new list with no index carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a list equal to the activity's current playlist,
                // the new list's index is left alone and only the playback state is copied.
                // Otherwise the service must be on a list that matches the new one, or the method
                // returns and the service keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the item
                    // the service is playing. Otherwise the playing item is looked up in the new
                    // list, first by item and then by uri. Example: the service reports index 3,
                    // but the item it plays sits at index 5 of the new list, so 5 is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or any index isValidIndex rejects, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so the rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the text colour of the toolbar theme is used; if that theme attribute
     * is unset, tintColor keeps its previous value. iconTintColor becomes the theme's inactive
     * variant of tintColor, or tintColor itself when there is no theme. The transport controls and
     * time labels get tintColor and the shuffle and repeat indicators get iconTintColor;
     * updateShuffleIcon and updateRepeatIcon later recolour an active indicator.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }
        iconTintColor = tintColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(tintColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(tintColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(tintColor);
    }

    /**
     * Runs the checks in order and stops at the first failure with a long toast: external storage
     * mounted, a playlist present, a valid item, not a live stream and, for ringtones only, a
     * phone radio. It then hands the item, the playlist folder and the type to SetRingtoneService,
     * whose RINGTONE_SET and ERROR broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index that isValidIndex rejects yields no item, and with it the "could not
                // get selected item" toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams are rejected for all three types, with the type's name in the
                    // message.
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone; notification and alarm sounds are allowed without
                    // telephony.
                    if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The extras carry the whole item, the playlist folder and the type code 1, 2
                    // or 4.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up on first use and writes the text only when the layout has that label.
     */
    private void setTimeTotal(String str) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(str);
    }

    /**
     * Moves the local current index first, even when nothing else happens, then fetches the row's
     * item through the adapter. With an item and a service, it hands the list to the service with
     * auto-play off and sends the play action with TRACK_INDEX through startService, so the
     * service runs as a started service as well as a bound one.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next refreshSeekBar read the new
            // now-playing text from the service.
            trackTitleView = null;
            // Binds with the same play intent when not yet bound; when already bound, the seek bar
            // is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
                refreshSeekBar();
        }
    }

    /**
     * Looks the label up on first use; the blink timer and the progress loop write through this
     * view.
     */
    private void setTimeCurrent(String str) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(str);
    }

    /**
     * Accepts only the type values 1, 2 and 4 and throws IllegalArgumentException for any other,
     * so callers must translate request code 3 to 4 first.
     */
    private String getTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * statusText mirrors the shown title. It is saved in instance state and compared with the
     * no_track placeholder by AudioServiceReceiver.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(str);
    }

    /**
     * Registers a freshly built playlist, carrying the id, the stored modes and this class name,
     * as the manager's current playlist. It then asks the manager to expand it from the four
     * resource arrays and save the result to the playlist file. The refresh animation starts here
     * and stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230357_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio230357/playlist_712534_617121_230357";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = currentShuffleMode();
        playlistBuilder.repeatMode = currentRepeatMode();
        playlistBuilder.className = getClass().getName();
        // Set before the intent goes out, so the service finds this list as the current one when
        // it handles EXPAND.
        Audio230357_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230357_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230357_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230357_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230357_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230357_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefresh();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the row that savePreferences stored under listIndex. Those per-activity
     * preferences are a different file from getPrefs.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230357));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // Covers the case where the playlist arrives after the service has connected.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean sameAs = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAs)
                    playTrack(0);
                needsInitialLoad = false;
            }
        }
    }

    /**
     * Named preference file that holds the PLAYLIST_MODE and REPEAT_MODE entries.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF when nothing is stored. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException. The playlist's mode, then
     * the service's, then OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode valueOf =
                prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return valueOf == null ? playlist != null ? playlist.repeatMode :
                audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF :
                valueOf;
    }

    /**
     * Same scheme for shuffle: the stored PLAYLIST_MODE name, SEQUENTIAL when nothing is stored,
     * and the playlist or service mode only without a preferences object.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode valueOf =
                prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return valueOf == null ? playlist != null ? playlist.shuffleMode :
                audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL :
                valueOf;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible. When a playlist
     * exists, it also saves that list's playback state name and current index, all in the
     * per-activity preferences. Nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION)
                findFirstCompletelyVisibleItemPosition = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches the local one. The seek bar, the buttons and the
     * receivers use it to ignore playback of some other list.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Write-settings access needs a grant only from API 23 (Android M) on; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE, as on a device
     * without telephony, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void startRefresh() {
        boolean pending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Resets the bar and the current-time label after the service stops; the total-time label
     * keeps its text.
     */
    private void setSeekBarDefaults() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * Also clears the pending start, so a menu created later does not start the animation again.
     */
    private void stopRefresh() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call. The bar is disabled unless the service plays this
     * activity's list. For a prepared track it takes the duration as maximum, sets the position
     * and both time labels and, if the title view is not cached, the now-playing text, and starts
     * the progress loop while playing. An unprepared track just shows progress 0. The listener and
     * the play buttons are set for any enabled bar.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Disabled while another list plays, so a drag cannot seek a track from another list.
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setTimeCurrent(timeText);
                // A duration of -1 is shown as "0:00".
                int duration = audioService.getDuration();
                setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the one-second loop; progressUpdater keeps scheduling itself while
                // playback continues.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else
                seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user are acted on, so progress set by the code does not
                    // seek. The service seeks only while it plays this list, but the label follows
                    // the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive())
                            audioService.seekTo(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers the local playlist as the manager's current one before sending SAVE, so the
     * service writes this list to the playlist file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.action.SAVE",
                null, this, Audio230357_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230357_playlist.json");
        Audio230357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row index, which
     * onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. The track info entry needs an item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry needs telephony, matching the check setAs makes for type 1.
                if (showRingtone && hasPhoneService())
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                if (showNotification)
                    contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                if (showAlarm)
                    contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                if (showShare)
                    contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230357_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker, with the "material" key, whether the parent activity can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentParser.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen. The permission is checked again
     * instead of reading resultCode: if it is granted and a request is pending, requestSetAs
     * continues with the storage permission step; if it is not granted, the pending request is
     * dropped. Super still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50)
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingIndex != -1)
                    requestSetAs(pendingRequest, pendingIndex);
            } else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local list to the service and starts it at the local current index, or at 0
     * without a playlist. Pause and stop go straight to the service. Previous and next go to the
     * service while it plays this list; otherwise they only move the local current index and
     * redraw the rows. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the
     * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is passed with each play request from this screen, as in
                    // onStart.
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // currentShuffleMode reads the stored preference, so the toggle follows what was
                // last saved, not the service's copy.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id selects the action. Groups 1 to 3 check
     * write-settings access first and ask for it when it is missing. Groups 11 and 12 download a
     * cacheable, non-live track with and without auto-play, 13 cancels a download, 14 and 15 play
     * the row, 16 and 17 pause or stop it, 18 resets it and 19 deletes its cached file. Every
     * known group returns true even when its flag or a check blocks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // INVALID_POSITION is -1, which no row uses.
        if (itemId != AdapterView.INVALID_POSITION) {
            Intent intent;
            AudioItem item;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (showRingtone) {
                        if (canWriteSettings())
                            requestSetAs(1, itemId);
                        else
                            requestWriteSettings(1, itemId);
                    }
                    return true;
                case 2:
                    if (showNotification) {
                        if (canWriteSettings())
                            requestSetAs(2, itemId);
                        else
                            requestWriteSettings(2, itemId);
                    }
                    return true;
                case 3:
                    if (showAlarm) {
                        if (canWriteSettings())
                            requestSetAs(3, itemId);
                        else
                            requestWriteSettings(3, itemId);
                    }
                    return true;
                case 4:
                    if (showShare) {
                        intent = null;
                        if (playlist != null) {
                            item = playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlaying = formatNowPlaying(item);
                                // When the formatted text is empty, the fallback names the app's
                                // label through the accent colour.
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Track info: the progress dialog opens and onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLive();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for the progress dialog reads it to start the
                            // lookup.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        // The bound cache service is called directly; without it, the same
                        // download goes out as an intent to AudioCacheService.
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true);
                            } else {
                                intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, false);
                                return true;
                            }
                            intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; this group has no intent fallback.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause applies only when the row is the current track of the list the service is
                // playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                // When the row is the service's current track, playback seeks back to 0 and the
                // cached version is reset. For any other row only the cached version is reset, and
                // only with a cache service. The rows are redrawn only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isResetRequired = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemVersion(playlist.getUri(itemId), 0);
                            isResetRequired = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemVersion(playlist.getUri(itemId), 0);
                            isResetRequired = true;
                        }
                        if (isResetRequired) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // Deletion uses the bound cache service when it is connected and a DELETE intent
                // otherwise.
                case 19:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(item.uri);
                            else {
                                intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the screen in a fixed order: the title, the inflated music controls and their click
     * listeners, the list with its layout manager, and the accent colour. It then restores the
     * track info and refresh state from savedInstanceState and chooses the playlist source. Last
     * come the volume stream, the banner, the display rotation and the initial tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230357_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady finds it by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so adapter changes need no relayout of
        // the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppColors.getDefaultColor(this);
        boolean trackInfoPending = false;
        // The track info fields come back so the dialog can be rebuilt with the same text and
        // scroll offset.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was still running also counts as track info in progress.
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Decided after the restore, so a recreated activity does not restart playback on its own.
        needsInitialLoad = savedInstanceState == null;
        // When the manager is idle, an expandable playlist is loaded from the saved file, and any
        // other playlist is built now from the resource arrays and shown. When the manager is
        // already loading or expanding, no new request is sent: the running one delivers the list
        // by broadcast, and the refresh animation is started if it is expanding.
        if (!Audio230357_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio230357_track_types, R.array.Audio230357_track_files);
            if (playlistExpandable) {
                long maxAgeMillis;
                needRefreshAction = true;
                // 86400000 ms is 24 hours, passed as the allowed age of the saved playlist. With
                // the track info dialog showing or pending, 0 is passed instead.
                maxAgeMillis = 86400000L;
                if (showingTrackInfo || trackInfoPending)
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio230357/playlist_712534_617121_230357";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio230357_track_files, R.array.Audio230357_track_titles,
                        R.array.Audio230357_track_descriptions, R.array.Audio230357_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = currentShuffleMode();
                playlistBuilder.repeatMode = currentRepeatMode();
                playlistBuilder.className = getClass().getName();
                playlist = playlistBuilder.build();
                setupList();
            }
        } else {
            // Only a fresh create decides the refresh action here; after recreation the saved
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio230357_track_types, R.array.Audio230357_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The animation shows while the running expansion finishes.
            if (Audio230357_PlaylistManager.isExpanding(this))
                startRefresh();
        }
        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();
        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may apply other
        // colours later.
        applyTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog shown during a lookup.
     * The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children. Closing the info dialog by OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling has an effect only while a lookup runs: the task is cancelled
                        // and the dialog removed, so the next showDialog(3) builds it anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is kept only when showShareAction is set. The refresh item is kept when
     * needRefreshAction is set, and a refresh requested before the menu existed starts now;
     * otherwise the item is removed and refreshItem is cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink, cancels a running lookup, and drops the pending item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Refresh saves the list position and expands the playlist again from resources. The repeat
     * items need a playlist and fall through to super without one. Share prefers the service's
     * now-playing text, leaving out the no_track placeholder, plus the current item's URL;
     * otherwise it formats the local current item, and with no text at all it names the app. The
     * shuffle items apply their mode and are then still passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The service's text is used only once a track is prepared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the local current item is formatted instead; a
                    // current index of -1 leaves the text empty.
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppColors.getLabel(this, accentColor)) : nowPlaying;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Each pause saves the list position and the playback state, so the next create can scroll
     * back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream status and description shows its heading,
     * divider and text only when it holds text, and hides all three otherwise; an empty title
     * shows the track_has_no_title string. For dialog 3 it starts the lookup that fits
     * pendingItem: stream metadata for a live stream, an asset lookup for a bundled file, and a
     * file lookup for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so it runs after the dialog is laid out, when the
                                    // saved offset can take effect; a freshly shown dialog gets 0.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A local copy, so the listeners below keep the item after pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose uri equals lastBadHtml is not queried again and shows
                    // the dialog with empty info.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        });
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                // Shared by the asset and file lookups. It closes the progress dialog and fills
                // every field before showing dialog 2.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        // A failed lookup (null) or an untagged source (TrackInfo2.empty()) has
                        // no tags, so the item's own title is shown.
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // The asset is opened here on the calling thread, and the descriptor is handed to
                // the task.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    infoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets are looked up by uri on the file task.
                FileInfoTask fileInfoTask = new FileInfoTask(listener);
                infoTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to look up, so the progress dialog is
            // removed in a later pass of the message loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Before the menu opens, checks the submenu entries that match the stored shuffle and repeat
     * modes. OFF, and any mode not listed, checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? subMenu.findItem(R.id.shuffle_mode_off) :
                        subMenu.findItem(R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the same mapping as requestSetAs, 1 to 1, 2 to 2 and 3 to 4, and sets the sound only
     * when the first result is a grant. A denial or an empty result array sets nothing. Other
     * codes go to super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAs(pendingIndex, 1);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAs(pendingIndex, 2);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAs(pendingIndex, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * For an expandable playlist, refreshes ads and picks up the manager's state: an EXPANDED
     * status triggers another expansion, SAVED reloads the file with the one-day age limit, and
     * any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio230357_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that an instance is being retained across the configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info, refresh and title state that onCreate reads back, so the keys must
     * match those in onCreate, including "LastBad7Html". The scroll offset is read from the live
     * view and stored only while the dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only a running lookup stores its item; when no lookup runs, the key is absent and
        // onCreate reads null.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with the START action and player type 0 unless a bind is done or
     * under way, binds the cache service if needed, registers the three receivers, and then
     * refreshes the seek bar. The playlist reconciliation with the player happens later, in
     * onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags stop a second bind while the first is connected or still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound when not already bound; cacheConnection sets the flag on
        // connect.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // Draws the bar from what the service has reported so far; without a service the bar stays
        // disabled until onServiceConnected refreshes it.
        refreshSeekBar();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services and resets their flags, and
     * unregisters the receivers. Clearing the cached title view and seek bar makes the next start
     * look them up again, and the refresh animation is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio230357_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistToFile();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    /**
     * A background colour of -1 leaves the control bar as it is; otherwise the bar found by
     * R.id.music_controls takes the toolbar colour. The foreground colour then tints the controls,
     * with -1 meaning the toolbar theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the service plays this activity's list, so broadcasts about other lists
     * leave the screen unchanged. STATE_CHANGED updates the title, buttons, seek bar and blink by
     * state and redraws the rows; POSITION_CHANGED moves the bar and the time label;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title; TRACK_CHANGED
     * has no effect here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws for any other string and for null.
                    String state =
                            intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                    intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeCurrent("0:00");
                            break;
                        // A stop clears a real title but keeps the no_track placeholder.
                        case Stopped:
                            setSeekBarDefaults();
                            updatePlayButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshSeekBar();
                            updatePlayButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the position on screen and starts the blink; the other
                        // states stop the blink and leave the label visible.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so they show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position =
                                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                    // Example: while stopped and showing "Song", new text "Song 2" becomes an
                    // empty title. An empty or missing text shows no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                        && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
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
     * Walks the playlist in the background and brings the cache entries in line with playback.
     * Flags are cleared on entries whose file is not kept, queued entries start downloading when
     * auto-download is on, entries marked playing or streaming that are not the service's current
     * item are stopped, and the current item gets PLAYING, STREAMING or PAUSED. The activity field
     * must be set before execute, since doInBackground reads the activity's playlist and services
     * through it. The result tells whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio230357 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per pass.
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isActive = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and every playing or streaming entry is stopped, since the stop test is met
                    // whenever the list is not active.
                    AudioItem currentItem = isActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A flag survives only when caching is enabled and the file is
                                // present. Example: with caching off, the flag is cleared even if
                                // the file exists.
                                if (cacheItem.flagged && !(keepDownloads && this.activity.isCachedFile(uri))) {
                                    this.activity.audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry that is cacheable and not
                                // live starts downloading without auto-play.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        this.activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A service that is neither playing nor paused leaves the current
                            // entry's status as it is.
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newState;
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
                                this.activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the flag clean-up runs.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.contains(uri) && this.activity.audioCacheService.getItem(uri).flagged
                                    && !(keepDownloads && this.activity.isCachedFile(uri))) {
                                this.activity.audioCacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass finished without being cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, apply the stored repeat and
     * shuffle modes, reconcile it with the service, rebuild the list and redraw the indicators.
     * LOADED also writes the list back to the file, refreshes the seek bar and starts the blink if
     * the service is paused on this list, while EXPANDED stops the refresh animation. NOT_LOADED
     * falls back to expansion, SAVED is ignored, and ERROR stops the animation only for an
     * expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loadedPlaylist;
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it asks whether the service
                // had no list or the old local one. Only in that case is the new list forced onto
                // the service after syncServicePlaylist.
                boolean synchPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                loadedPlaylist = Audio230357_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    // The adopted list goes back to the playlist file through the manager.
                    savePlaylistToFile();
                    if (synchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // After a load the blink is started when the service is paused on this list,
                    // as on bind.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list is delivered, the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean synchPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                loadedPlaylist = Audio230357_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (synchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to hand over.
                stopRefresh();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230357.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Load
                // and save errors change nothing on screen.
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
