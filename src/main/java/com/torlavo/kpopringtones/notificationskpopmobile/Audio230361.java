/*
 * Lists the tracks of one fixed playlist in a RecyclerView and drives a bound AudioService through
 * intents. A now-playing panel mirrors the service's state: play and pause buttons, previous and
 * next, a seek bar, time labels, and shuffle and repeat indicators. The playlist is either built
 * straight from bundled resource arrays or, when Playlist.isExpandable says so, loaded, expanded
 * and saved by Audio230361_PlaylistManager, which passes playlists through its static current
 * playlist and reports back by broadcasts to PlaylistManagerReceiver. onStart binds the audio and
 * cache services and registers three receivers, and onStop undoes each of them, so the two methods
 * must stay paired. A per-track context menu sets a track as ringtone, notification or alarm sound
 * through SetRingtoneService after the write-settings and storage permission steps, shares it, or
 * opens a track info dialog filled by background metadata tasks.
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
 * Activity that lists and plays the audio tracks of this section.
 */
public class Audio230361 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /** Theme style obtained in {@link #onCreate}. */
    int themeStyle = -1;

    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker appState = new AndromoActivity.ParentChecker();
    /**
     * Background color of the music controls, taken from onToolbarSwatchReady when it reports a
     * swatch other than -1.
     */
    private int toolbarColor;
    /**
     * Set in playbackConnection.onServiceConnected from the binder and cleared in onDestroy. It is
     * null before the first connection, so code that reaches the service tests it first.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, then unregistered and reset to null in onStop. The null
     * test in onStart keeps a repeated onStart from registering a second receiver.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from cacheConnection.onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Bound cache service, or null before its connection; the context menu falls back to sending
     * intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The playlist the list shows. Playlists from the playlist manager replace it, and so does the
     * service's own playlist object when onServiceConnected finds that one matches; after that,
     * both share one instance.
     */
    private Playlist playlist;
    /**
     * Set by onRetainCustomNonConfigurationInstance before a configuration change and reset in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of a system-sound request that is
     * waiting on a permission prompt, or -1 when none is waiting. It carries the request through a
     * dialog, the settings screen or the permission callback, and every outcome resets it.
     */
    private int pendingPermRequest = -1;
    /**
     * Playlist index of the track that the waiting system-sound request applies to, or -1; it is
     * set and cleared together with pendingPermRequest.
     */
    private int pendingPermSecondary = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint of the controls. Both colors keep this starting value until applyThemeColors runs, and
     * applyThemeColors keeps the previous accent when neither a color nor a toolbar theme is
     * available.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * These four flags decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on a chosen entry.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * Refresh item of the options menu, captured only while needRefreshAction is true;
     * startRefreshAnimation expands its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists. It keeps the refresh item in the options menu and is saved
     * across recreation as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Records an animation request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * start the animation once the item is created; saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Visibility that the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;
    /**
     * True only on a fresh start. Whichever of refreshList and onServiceConnected first has both a
     * playlist and a service consumes it to decide whether to start the first track.
     */
    private boolean loadPlaylistPending;
    /**
     * Result of Playlist.isExpandable for this playlist's resources. It decides whether onStop
     * saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Bound to the thread that creates the activity, so work posted from task callbacks runs
     * there, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog (id 2) is up. Its OK button and cancel listener clear it,
     * and it is saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is loading for the progress dialog (id 3). It is saved as
     * GettingTrackInfo so a recreated activity restarts the load when that dialog is prepared
     * again.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when its result arrives.
     */
    TrackInfoTask infoLoader;
    /**
     * Compared with a live item's URI in hasChangedHtml; volatile so a value written on one thread
     * is seen on others. Restored from the instance state under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and released in onStop, so a sync does not keep running after the bindings it
     * reads are gone.
     */
    private CacheSyncTask cacheSyncTask;
    private LoadTask cacheLoader;
    /**
     * serviceBound is true only while playbackConnection is connected. bindRequested is true from
     * the bindService call in onStart or seekToPosition until onStop unbinds, and onStart uses it
     * to skip a second bind while one is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /** The rotation returned by the current Display */
    private int rotation = -1;

    /** Toggles the visibility of the current time label while playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Runs on each tick of blinkTimer and flips the label, so the label alternates between
            // visible and invisible while playback is paused. stopBlinking stops the timer and
            // forces the label visible. A tick before currentTimeView is cached does nothing, not
            // even flip the flag.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each of these four helpers returns a constant, so the code paths that consult them behave
     * the same on every call.
     */
    private static boolean shouldUpdateSeekBar() {
        return true;
    }

    private static boolean isSeekBarDebug() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Utility method to build a <i>now playing</i> text string from an item's metadata.
     * @param item a {@link AudioItem} instance.
     * @return a string composed of the item's track title and available <i>artist</i>,
     * <i>album</i> and <i>year</i> metadata.
     * */
    private String buildShareText(AudioItem item)  {
        // Stays empty when item is null or has neither a title nor a URI; the listening_to format
        // still wraps it.
        String metadata = "";
        if(item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            // The metadata form needs a non-empty title; without one, only the URI is used further
            // down.
            if (title != null && title.length() > 0) {
                metadata = title;
                boolean artistAvail = artist != null && artist.length() > 0;
                boolean albumAvail = album != null && album.length() > 0;
                boolean yearAvail = year != null && year.length() > 0;
                // Builds the parenthesised part from the non-empty fields in artist, album, year
                // order, joined by commas. Example: title "Song", artist "Band", no album and year
                // "2001" give "Song (Band, 2001)"; title "Song" with only album "Live" gives "Song
                // (Live)".
                if (artistAvail || albumAvail || yearAvail) {
                    // append artist, album and year, if any
                    metadata += " (";
                    if (artistAvail) {
                        metadata += artist;
                        if (albumAvail)
                            metadata += ", " + album;
                        if (yearAvail)
                            metadata += ", " + year;
                    } else if (albumAvail) {
                        metadata += album;
                        if (yearAvail)
                            metadata += ", " + year;
                    } else if (yearAvail) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                // append URI if the item asks for it
                if(item.hasUrl()) {
                    if(metadata.length() > 0) {
                        metadata += " ";
                    }
                    metadata += item.uri;
                }
            } else {
                // Without a title the URI alone names the track; a null or empty URI leaves the
                // text empty.
                String assetFile = item.uri;
                if (assetFile != null && assetFile.length() > 0) {
                    metadata = item.uri;
                }
            }
        }
        // The result is the listening_to string resource formatted with the metadata built above.
        return getString(R.string.listening_to, metadata);
    }

    /**
     * Sets the selected track as system sound, prompting the user for the storage
     * permission first if that hasn't been granted yet.
     * @param requestCode permission request code.
     * @param trackIndex the index of selected audio item in current playlist.
     */
    private void saveToStorage(int requestCode, final int trackIndex) {
        // Stored first so the rationale dialog, onRequestPermissionsResult and onActivityResult
        // can recover the request after this method has returned.
        pendingPermRequest = requestCode;
        pendingPermSecondary = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the permission request waits for OK in a
            // confirmation dialog. Cancel, any other button, or dismissing the dialog drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter because the
                                        // listener runs later; onRequestPermissionsResult receives
                                        // this code and maps it to a sound type.
                                        ActivityCompat.requestPermissions(Audio230361.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingPermSecondary = -1;
                                        break;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermSecondary = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermSecondary = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the permission is requested directly and
                // onRequestPermissionsResult finishes the work.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Storage access is already granted, so the request code maps to a RingtoneManager
            // type: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4).
            // Other codes do nothing.
            switch(requestCode) {
                case 1:
                    setAsSystemSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSystemSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSystemSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            // The request is complete, so the pending state is cleared for the next one.
            pendingPermRequest = -1;
            pendingPermSecondary = -1;
        }
    }

    /**
     * Dispatches an <i>expand and save playlist</i> intent to the playlist manager.
     */
    private void expandPlaylist() {
        // The intent goes to Audio230361_PlaylistManager through the application context. The
        // resource arrays, file name and save flag travel as extras, while the playlist template
        // travels through the manager's static slot.
        Intent playListIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio230361_PlaylistManager.class);
        // Template with the fixed playlist id, automatic source, the stored modes and this class
        // name, so the expanded playlist keeps the user's current shuffle and repeat choices.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230361/playlist_712534_617121_230361";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        // Must be set before startService so the manager finds the template when it handles the
        // EXPAND action.
        Audio230361_PlaylistManager.setCurrentPlaylist(expander.build());
        playListIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio230361_track_files);
        playListIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio230361_track_titles);
        playListIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio230361_track_descriptions);
        playListIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio230361_track_types);
        playListIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230361_playlist.json");
        // Asks the manager to save the expanded playlist itself, so the PLAYLIST_EXPANDED branch
        // of PlaylistManagerReceiver sends no separate save request.
        playListIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(playListIntent);
        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops
        // it.
        this.startRefreshAnimation();
    }

    /**
     * Dispatches a <i>save playlist</i> intent to the playlist manager.
     */
    private void savePlaylist() {
        // Uses the same file name as the load and expand requests, so a later loadPlaylistFile
        // reads back what is written here.
        final Intent playListIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.action.SAVE",
                null, this, Audio230361_PlaylistManager.class);
        playListIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230361_playlist.json");
        // Hands the current playlist over through the static slot before the service runs; a null
        // playlist is passed on as it is.
        Audio230361_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(playListIntent);
    }

    /**
     * Dispatches a <i>load playlist</i> intent to the playlist manager.
     * @param maxAge the maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylistFile(long maxAge) {
        // Answered by a PLAYLIST_LOADED or a PLAYLIST_NOT_LOADED broadcast; the second makes
        // PlaylistManagerReceiver expand the playlist instead.
        final Intent playListIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.action.LOAD",
                null, this, Audio230361_PlaylistManager.class);
        playListIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230361_playlist.json");
        // onCreate passes 86,400,000 ms, or 0 while track info is showing or loading; onRestart
        // passes the same 86400000L.
        playListIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        this.startService(playListIntent);
    }

    /**
     * Converts a {@link TrackInfo2} instance's metadata to the strings shown by {@link #onPrepareDialog}.
     * @param item the selected {@link AudioItem}.
     * @param info the {@link TrackInfo2} instance.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        // Local text for trackInfoShoutcast. It stays empty when there is no usable info, so the
        // dialog hides that section.
        String trackInfoShoutcast = "";
        // The info is compared by reference with the value that TrackInfo2.empty() returns.
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            // Example: item title "Radio One" and song title "Tune" give "Radio One", two line
            // separators, then "Tune"; an empty song title leaves only "Radio One".
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + eol + eol + info.getSongTitle() : item.title;
            // The status line reads online for any non-zero status. The listener, peak, maximum
            // and bitrate lines follow, each on its own line.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + eol + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        this.trackInfoShoutcast = trackInfoShoutcast;
        // Artist, album and year are always emptied here, so the dialog shows none of those
        // sections after a fresh load.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called after the metadata of an audio item has been obtained; closes the progress
     * dialog and shows the track info dialog.
     * @param item an {@link AudioItem} instance, assumed not null.
     * @param info a {@link TrackInfo2} instance, possibly <code>{@link TrackInfo2#empty()}</code>.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Cleared before posting, so a cancel of the progress dialog or onSaveInstanceState no
        // longer sees a load in progress.
        infoLoader = null;
        pendingItem = null;
        if (handler != null) {
            // Runs the dialog work on the handler's thread, whichever thread delivered the info.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog and drops it, so the next showDialog(3) builds
                    // it afresh and onPrepareDialog starts a new load.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog once through onCreateDialog and fills it
                    // through onPrepareDialog on every show.
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the color tint and icon of <code>indicator_shuffle</code>, based on <code>ShuffleMode</code>.
     * @param mode a {@link Playlist.ShuffleMode} value.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL resets the shuffle icon and uses the secondary color. SHUFFLE keeps the
        // current icon and uses the accent color. Any other value resets the icon and applies the
        // secondary color directly.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int colorFilter = 0;
        if(shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    colorFilter = accentColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // SRC_IN tints the icon's own pixels with the chosen color.
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified shuffle mode on current playlist, if available,
     * starts a new shuffle if mode is <code>SHUFFLE</code>, stores the mode
     * and shows an optional toast message.
     * @param mode a {@link Playlist.ShuffleMode} value.
     * @param toastMsg a toast message; if null or empty, no message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        // The activity's playlist is shuffled first, so the service's playlist can be compared
        // with the new order below.
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service keeps its own reference, which may be the same object as playlist after
        // onServiceConnected adopted the service's playlist.
        Playlist mPlaylist = null;
        if(audioService != null) {
            mPlaylist = audioService.getPlaylist();
        }
        if(mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list already has the activity's order, as with a shared
                // instance that was just shuffled, it is not shuffled again, so the list and
                // playback follow one order.
                boolean isSamePlaylist = playlist != null && mPlaylist.hasSameOrder(playlist);
                if(!isSamePlaylist) {
                    mPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored as the enum name under PLAYLIST_MODE in the shared file, and read back with
        // valueOf by getShuffleMode; commit writes synchronously.
        SharedPreferences prefs = getPreferences3();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the color tint and icon of <code>indicator_repeat</code>, based on <code>RepeatMode</code>.
     * @param mode a {@link Playlist.RepeatMode} value.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
        // accent color, and ALL_TRACKS the repeat icon in the accent color. Any other value resets
        // to the repeat icon in the secondary color.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        int colorFilter = 0;
        if(repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            // SRC_IN applies the mode's color to the icon's own pixels.
            repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the specified <code>RepeatMode</code> on current playlist, if available,
     * stores the mode and shows an optional toast message.
     * @param mode a {@link Playlist.RepeatMode} value.
     * @param toastMsg a toast message; if null or empty, no message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The mode goes to the service first and then to the activity's playlist, so both agree
        // even when they are different objects.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // store repeat mode for later instantiations
        SharedPreferences prefs = getPreferences3();
        // Stored as the enum name and turned back by valueOf in getRepeatMode, so the stored text
        // must stay a valid RepeatMode constant name.
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Shows a confirmation dialog with click and cancel listeners.
     * @param message the dialog's prompt text.
     * @param clickListener a {@link DialogInterface.OnClickListener}.
     * @param cancelListener a {@link DialogInterface.OnCancelListener}.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument. Back
        // or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the visibility of the <code>play</code> and <code>pause</code> buttons
     * in the audio controls layout.
     * @param playing true if playback is ongoing, false if the service is stopped or paused.
     */
    private void updatePlayButtons(boolean playing) {
        // A playing request counts only when the service holds this activity's playlist, so
        // playback of another list never shows the pause button here.
        if(playing == true && isServicePlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        // Views are looked up lazily and cached. When both exist, exactly one of play and pause
        // ends up visible.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the given value differs from the last known bad HTML.
     * @param html the <i>current</i> HTML.
     * @return true if html is not null and differs from <code>lastBadHtml</code>, else false.
     */
    private boolean hasChangedHtml(String html) {
        // A null html gives false, and so does a value equal to lastBadHtml; in that case
        // onPrepareDialog skips the stream metadata request.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows a confirmation dialog to allow the user to grant the <code>WRITE_SETTINGS</code>
     * permission needed to set tracks as system sounds.
     * @param requestCode permission request code.
     * @param trackIndex selected track index.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored before the dialog so onActivityResult can resume the request after the settings
        // screen returns.
        pendingPermRequest = requestCode;
        pendingPermSecondary = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings grant;
                                // request code 50 brings control back to onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermSecondary = -1;
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermSecondary = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermSecondary = -1;
                    }
                }
        );
    }

    /**
     * Shows a short toast message, reusing a single toast instance.
     * @param message the message to display; if null or empty, no message is displayed.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if(message != null && message.length() > 0) {
            // Created once with empty text; later calls only change the text and show the toast
            // again.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the audio controls with the given color, or with the toolbar theme's color
     * if -1 is given.
     * @param color the color to apply, or -1.
     */
    private void applyThemeColors(int color) {
        // -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0, the
        // accent keeps its previous value.
        if(color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        // The secondary color starts as the accent and becomes the theme's inactive variant of it
        // when a toolbar theme exists. The shuffle and repeat indicators use the secondary color;
        // all other controls use the accent.
        secondaryColor = accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        // Every lookup is null-checked, so the method also works before or without the inflated
        // controls.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if(titleLabel != null) {
            titleLabel.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Sets the track selected for context menu click as system sound.
     * @param trackIndex the index of the selected audio item in current playlist.
     * @param ringtoneType the type of sound to set: 1 ringtone, 2 notification, 4 alarm.
     */
    private void setAsSystemSound(final int trackIndex, final int ringtoneType) {
        // Checks run in order: external storage mounted, playlist loaded, valid index, item not
        // live, and for ringtones a phone. Each failure shows a long toast instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // An invalid index yields null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds are allowed on any device; TYPE_RINGTONE
                        // (1) also needs isCellularPhone.
                        if (isCellularPhone() || ringtoneType != android.media.RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                            // SetRingtoneReceiver.
                            Intent setIntent = new Intent(this, SetRingtoneService.class);
                            setIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                            setIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", (playlist != null ? playlist.folder : null));
                            setIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setIntent);
                        } else {
                            // a device without telephony cannot take a ringtone
                            Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getRingtoneTypeName throws for types other than 1, 2 and 4; the callers
                        // in this class pass only those values.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // playlist.getItem(position) returned null
                    Toast.makeText(this,
                            getString(R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // playlist not loaded
                Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // no external storage available for action
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the label for <i>total time</i>.
     * @param time A time mark formatted as <code>m:ss</code>
     */
    private void setTotalTimeText(String time) {
        // Cached after the first lookup; if the view is missing, the call does nothing.
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Updates the label for <i>current time</i>.
     * @param time A time mark formatted as <code>m:ss</code>
     */
    private void setCurrentTimeText(String time) {
        // Same lazy lookup. blinkTimer and stopBlinking act on this cached view, so blinking has
        // no effect until it is set.
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Utility method to build an event name.
     * @return a lowercase <code>Audio</code> followed by an <code>_event</code> suffix.
     */
    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name of a system sound type.
     * @param index 1 for ringtone, 2 for notification sound, 4 for alarm sound.
     * @return the String resource corresponding to the specified type.
     * @throws IllegalArgumentException if an invalid type was specified.
     */
    private String getRingtoneTypeName(int index) {
        String name;
        // The values match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        switch (index) {
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + index);
            }
        }
        return name;
    }

    /**
     * Sets the track title or status message shown in the audio controls.
     * @param text the text to show.
     */
    private void setTrackTitle(String text) {
        // Kept even when the view is missing, because it is saved as StatusText and compared with
        // the no_track text by AudioServiceReceiver.
        statusText = text;
        // onStop and seekToPosition reset titleView to null, which also tells updateSeekBar to
        // fetch the title from the service again.
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Assigns the current playlist to the list adapter, restores the list position and,
     * on a fresh start, starts the first track if the service isn't playing this playlist.
     */
    private void refreshList() {
        // There is nothing to fill before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as the click and context menu
        // listener; later calls only swap its playlist.
        boolean checkNull = recyclerView.getAdapter() == null;
        if (checkNull) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio230361));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Reads the activity's private preferences, not the shared file; savePlaybackState writes
        // listIndex there on each onPause.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            final int visibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(visibleIndex);
            }
        }
        // Fresh-start auto-play: && binds tighter than ||, so track 0 starts when the service is
        // stopped, or when it is paused on another playlist. Example: a service paused on this
        // same playlist is left alone, while a stopped service starts track 0.
        if(loadPlaylistPending && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                seekToPosition(0);
            }
            // Consumed only when both a playlist and a service were present; otherwise
            // onServiceConnected handles it later.
            loadPlaylistPending = false;
        }
    }

    /**
     * Selects the track at the given index and asks the audio service to play it.
     * @param index the track index in the playlist.
     */
    private void seekToPosition(int index) {
        // The selection moves even when the service cannot be reached, so the list reflects the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is expected to be set by onCreate. The play request needs an adapter item
        // at index and a connected service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The service plays from this activity's playlist object, with autoplay off and the
            // index passed in TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next updateSeekBar to take the title from the service.
            titleView = null;
            // If the service is not yet connected, bind it and let onServiceConnected refresh the
            // seek bar instead.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the service's
     * current track and player state when it plays the same playlist.
     * @param newPlaylist the playlist to hand over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the new playlist to the field first, so this asks whether the
                // service already holds that same list; if it does, no index needs carrying over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated playlist is left untouched, and the new
                    // playlist is not handed to it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still names the item the
                    // service plays. Otherwise that item is searched for in the new list, first
                    // with indexOf and then by URI; the result is -1 when the service has no
                    // current item.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index the new list cannot hold leaves its current index unchanged.
                    // Example: the service plays "b.mp3" at index 4 and the new list has it at
                    // index 2, so index 2 becomes current.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state, so its rows show the state the
                // service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns true if the cache file for the given URI exists.
     */
    private boolean cacheFileExists(String uri) {
        // False when the cache service is unbound or the URI is null or empty; otherwise it checks
        // for the file at the service's path for that URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Resets the seek bar and the current time label.
     */
    private void resetSeekBar() {
        // The bar is reset only if it can be found; the time label is reset either way.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops the blinking of the current time label and shows it.
     */
    private void stopBlinking() {
        // Without a cached time label this does nothing, and the timer keeps running.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinking of the current time label.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Updates the shuffle and repeat indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns the {@link android.content.SharedPreferences} file shared by the audio activities.
     */
    private SharedPreferences getPreferences3() {
        // A named file shared by every activity that uses this name, unlike getPreferences, which
        // is private to this activity class; it holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Retrieves the stored <code>RepeatMode</code> value from shared preferences.
     * @return the stored {@link Playlist.RepeatMode} value, else the playlist's or service's mode,
     * else {@code Playlist.RepeatMode.OFF}.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPreferences3();
        // When the preferences exist, the result is the stored name or OFF. valueOf throws
        // IllegalArgumentException if the stored text is not a RepeatMode constant.
        Playlist.RepeatMode mode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
        // The playlist, service and OFF fallbacks apply only when no preferences object is
        // returned.
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Retrieves the stored <code>ShuffleMode</code> value from shared preferences.
     * @return the stored {@link Playlist.ShuffleMode} value, else the playlist's or service's mode,
     * else {@code Playlist.ShuffleMode.SEQUENTIAL}.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPreferences3();
        // Same pattern: the stored name or SEQUENTIAL, and valueOf throws for text that is not a
        // ShuffleMode constant.
        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        // The playlist, service and SEQUENTIAL fallbacks are reached only without a preferences
        // object.
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the list position and playback state.
     */
    private void savePlaybackState() {
        // Nothing is saved before onCreate creates the layout manager.
        if(layoutManager != null) {
            // First fully visible row, or 0 when no row is fully visible (-1); refreshList scrolls
            // back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // playerState and currentTrack are written only when a playlist exists;
                    // listIndex is always written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the {@link AudioService} is available and plays this activity's playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // Holds when the service's playlist matches this one, whatever its playback state.
        // AudioServiceReceiver and updateSeekBar ignore the service unless it holds.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns false if the activity is running under Android 6.0 or later and the
     * {@code WRITE_SETTINGS} permission has not been granted, true otherwise.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        // Before Android 6.0 (API 23) the write-settings grant is not checked at runtime, so the
        // answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Determines whether the device is a phone.
     * @return true if the telephony service is unavailable or reports a phone type, false otherwise.
     */
    private boolean isCellularPhone() {
        // Assumes a phone when no TelephonyManager is returned, which keeps ringtone entries
        // available.
        boolean isPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            // Any phone type other than PHONE_TYPE_NONE counts as a phone.
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Starts the progress animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view starts the animation. Without the item, the
        // flag defers it until onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Removes the progress animation and saves the progress state.
     */
    private void stopRefreshAnimation() {
        // Also clears the deferred flag, so a recreated menu does not restart an animation that
        // was stopped.
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Initializes the seek bar and time labels in the audio controls, using values from
     * the audio service.
     */
    private void updateSeekBar() {
        // Looked up again on every call rather than reusing the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The bar stays disabled unless the service is connected and holds this playlist.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Before the media is prepared, only the progress is reset; the duration and time
                // labels stay as they were.
                if (audioService.isPrepared()) {
                    // The bar's range is the service's duration, and progress uses the same units
                    // from getPosition. -1 from either means unknown and shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String posText = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(posText);
                    int duration = audioService.getDuration();
                    posText = "0:00";
                    if (duration != -1) {
                        posText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(posText);
                    // Starts the once-a-second seekUpdater loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    // media not ready
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist; the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if(isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String posText = TimeFormatter.format(progress);
                            setCurrentTimeText(posText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                // Brings the play and pause buttons in line with the service once the bar is set
                // up.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Updates the seek bar and current time every second while playing.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing runs without a service. With no seek bar, the loop ends because it does not
            // post itself again.
            if (audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the position is unknown, and the label then shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String posText = TimeFormatter.format(pos);
                        setCurrentTimeText(posText);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posts itself 1000 ms later while playing. A pause or stop ends the loop
                    // until updateSeekBar starts it again on the next Playing state.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                    return;
                }
                isSeekBarDebug();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
        // result code is not consulted; canWriteSettings reads the actual grant.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // With the grant, the stored request resumes through saveToStorage, which may
                    // still ask for the storage permission.
                    if (pendingPermRequest != -1 && pendingPermSecondary != -1) {
                        saveToStorage(pendingPermRequest, pendingPermSecondary);
                    }
                } else {
                    // Without the grant, the request is dropped.
                    pendingPermRequest = -1;
                    pendingPermSecondary = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230361_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return appState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the audio controls and the track list, restores the saved state and
     * loads or builds the playlist.
     * @param savedInstanceState the saved state, or null on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230361_activity_title);
        // inflate stub for 'now playing' panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            // The stub is replaced by the music_controls layout; NO_ID keeps the id declared in
            // that layout on the inflated view.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if(stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // initialize playlist audio service controls
        if(playButton == null) {
            // Every control reports its clicks to onClick, which dispatches on the view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip resizing itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the share fallback passes it to AppColors.getLabel.
        if(themeStyle == -1) {
            themeStyle = AppColors.getDefaultColor(this);
        }
        // Restores the track info dialog state, status text and refresh flags under the same keys
        // onSaveInstanceState writes.
        if(savedInstanceState != null) {
            // activity restart
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            if((statusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu restarts the refresh animation in the new instance.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may auto-play the first track.
        loadPlaylistPending = savedInstanceState == null;
        // With the manager idle, this instance starts the work itself. Otherwise a running load or
        // expansion answers later through PlaylistManagerReceiver.
        if(!Audio230361_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio230361_track_types, R.array.Audio230361_track_files);
            if(playlistExpandable == true) {
                // load the saved playlist, accepting one up to a day old
                needRefreshAction = true;
                // 24*60*60*1000 evaluates to 86,400,000 ms, the same value onRestart passes as
                // 86400000L.
                long playlist_age = 24*60*60*1000;
                if(showingTrackInfo || pendingItem != null) {
                    // While a track info dialog is shown or loading, the maximum age becomes 0
                    // instead.
                    playlist_age = 0;
                }
                loadPlaylistFile(playlist_age);
            } else {
                // initialize the playlist with bundled default assets
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230361/playlist_712534_617121_230361";
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes and shown at once. The service is not bound yet, so
                // auto-play waits for onServiceConnected.
                final Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audio230361_track_files, R.array.Audio230361_track_titles,
                        R.array.Audio230361_track_descriptions, R.array.Audio230361_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.className = this.getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags stand.
            if(savedInstanceState == null) {
               playlistExpandable = Playlist.isExpandable(
                       this, R.array.Audio230361_track_types, R.array.Audio230361_track_files);
               needRefreshAction = playlistExpandable;
            }
            // Mirrors an expansion already running in the manager with the refresh animation.
            if(Audio230361_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // set the volume controls to stream music for this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a banner into contentAdLayout; onDelayedAdLoad loads it again.
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Creates the track info dialog (2) and the track info progress dialog (3).
     * @param id the dialog ID.
     * @return a {@link Dialog} instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs: 2 is the track info dialog, and 3 is the progress dialog shown while
        // metadata loads.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated on each creation of the dialog and kept in trackInfoView, which
                // onPrepareDialog fills and onSaveInstanceState reads for the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a dismissed dialog
                                // is not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a task runs stops the task, forgets the pending item
                        // and drops the dialog, so the next showDialog(3) starts from a fresh
                        // dialog.
                        if(infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the track info dialog (2), or starts loading the metadata of the pending
     * item for the progress dialog (3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, including the managed re-show after recreation, which is why
        // restored fields drive it.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section below follows one rule: the heading, divider line and text are visible
            // only for a non-null, non-empty value and gone otherwise. After setTrackInfo, artist,
            // album and year are empty and therefore hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the pending layout pass, when the
                            // text has a height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Starts the metadata load for the item chosen in the context menu or restored as
            // GettingTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query stream metadata from their URI unless it equals lastBadHtml;
                // in that case the dialog opens at once with empty info.
                if (item.type.isLive()) {
                    if (hasChangedHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Each branch stores its task in infoLoader before starting it, so a
                        // cancel of dialog 3 can stop it; the listener then forwards the result to
                        // showTrackInfo.
                        StreamMetadataTask task = new StreamMetadataTask(listener);
                        infoLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoLoader = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Bundled assets are opened by path: folder "tones" and URI "a.mp3" give
                        // "tones/a.mp3", while a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened still opens the info dialog, with empty
                        // info.
                        e.printStackTrace();
                        infoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URI by FileInfoTask.
                FileInfoTask task = new FileInfoTask(listener);
                infoLoader = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, as after a cancel, only the progress dialog is removed.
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
     * Inflates the options menu and shows or removes the <i>Share</i> and <i>Refresh</i> items.
     * @param menu the options menu.
     * @return the result of the super-type's invocation of this method.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated from audio_list_options_menu each time the menu is built.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share stays in the action bar with its icon only when shareMenuVisible is true;
        // otherwise it is removed.
        if(shareMenuVisible) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is captured here, so a request deferred in refreshInProgress can now
        // start its animation.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            // Without a refresh action, the item is removed and startRefreshAnimation keeps
            // deferring.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is reloaded after the superclass's delayed ad hook.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Unbinding and receivers are handled in onStop; here the blink timer stops and a running
        // metadata task is cancelled.
        super.onDestroy();
        blinkTimer.stop();
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        // Drops the service reference, so late callbacks see no service.
        audioService = null;
    }

    /**
     * Handles the options menu items: stop, go to current track, refresh, share,
     * shuffle mode and repeat mode.
     *
     * @param item the selected item.
     * @return <code>true</code> if handled, else the result of the super-type's invocation of this method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;

        // Handled items return true; anything else goes to the superclass.
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // Stop reaches the service as an intent with its stop action, whichever
                    // playlist it holds.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Only shows the no_current_track text.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // List position and state are saved before the expansion replaces the playlist, so
                // refreshList can scroll back.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String textToShare = "";
                // A prepared service supplies the share text: its now-playing text unless that
                // equals no_track, followed by a space and the URL of its current item when it has
                // one.
                if(audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if(titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, titleText);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUrl()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += item2.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item builds the text, if
                    // there is one.
                    textToShare = buildShareText(playlist.getCurrentItem());
                }
                // Empty text falls back to the app label for themeStyle.
                if(textToShare.length() == 0) {
                    // share text from meta-data not available
                    textToShare = getString(R.string.listening_to, AppColors.getLabel(this, themeStyle));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries set the mode without a toast and leave handled false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries act only with a loaded playlist; otherwise they fall through to
                // the superclass.
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return handled ?
                true : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu items matching the current shuffle and repeat modes.
     * @param menu menu instance to prepare.
     * @return the result of the super-type's invocation of this method.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // initialize the shuffle submenu toggle
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry for the stored mode: SEQUENTIAL checks shuffle_mode_off, and
        // any other mode checks shuffle_mode_on.
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // initialize the repeat submenu
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the context menu items of the track list.
     * @param menuItem the selected context menu item.
     * @return true for handled items, else the result of the super-type's invocation of this method.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index and the group id the action, as set in
        // onCreateContextMenu; id -1 is left to the superclass.
        int selectedIndex = menuItem.getItemId();
        if(selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: { // ringtone
                // System sound actions need the write-settings grant first, and then saveToStorage
                // handles the storage permission. Without the grant, the user is sent to the
                // settings screen. A disallowed type is consumed without any action.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveToStorage(1, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                return true;
            }
            case 2: { // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings() == true) {
                        saveToStorage(2, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                return true;
            }
            case 3: { // alarm
                if (alarmAllowed) {
                    if (canWriteSettings() == true) {
                        saveToStorage(3, selectedIndex);
                    } else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                return true;
            }
            // Share builds its text from the item's metadata; a missing playlist or item shows a
            // toast and no share intent is sent.
            case 4: { // share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            String textToShare = buildShareText(item);
                            if(textToShare.length() == 0) {
                                // share text from meta-data not available
                                textToShare = getString(R.string.listening_to, AppColors.getLabel(this, themeStyle));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Storing pendingItem before showDialog(3) lets onPrepareDialog start the load.
            case 6: { // track info
                if(playlist != null) {
                    final AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        item.type.isLive();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Both groups select and start the track through seekToPosition.
            case 14: // go to track
            case 15: { // go to track + play
                seekToPosition(selectedIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the service holds this playlist and the index is its
            // current track.
            case 16: { // pause the current track
                if (audioService != null && playlist != null) {
                    boolean isLoaded = playlist.matches(audioService.getPlaylist());
                    boolean isCurrent = isLoaded && playlist.isCurrentIndex(selectedIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                }
                return true;
            }
            case 17: { // stop the current track
                if (audioService != null && playlist != null) {
                    boolean isLoaded = playlist.matches(audioService.getPlaylist());
                    boolean isCurrent = isLoaded && playlist.isCurrentIndex(selectedIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                }
                return true;
            }
            // Resets the cache version of the track's URI to 0; for the current track, the service
            // also seeks to the start. The adapter refresh shows the change.
            case 18: { // clear cache file
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean isLoaded = playlist.matches(audioService.getPlaylist());
                    boolean isCurrent = isLoaded && playlist.isCurrentIndex(selectedIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemVersion(playlist.getUri(selectedIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemVersion(playlist.getUri(selectedIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Downloads apply only to cacheable, non-live items. With the cache service bound the
            // call goes directly, the third argument true asking for playback after download;
            // otherwise a DOWNLOAD intent with AUTOPLAY true starts AudioCacheService.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if(item != null && item.isCacheable() &&
                            !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, true);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                            cacheServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                            this.startService(cacheServiceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Same as download and play, with autoplay false in both paths.
            case 12: { // download without playing
                if (playlist != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if(item != null && item.isCacheable() &&
                            !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri, false, false);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                            cacheServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                            this.startService(cacheServiceIntent);
                        }
                    }
                }
                return true;
            }
            case 13: { // cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            }
            case 19: { // delete download
                // Deleting uses the bound service, or else a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    final AudioItem item = playlist.getItem(selectedIndex);
                    if(item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", item.uri);
                            this.startService(cacheServiceIntent);
                        }
                    }
                }
                return true;
            }
            // Groups not listed go to the superclass.
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    /**
     * Starts playback of the track selected in the list.
     * @param index the item's index in the playlist.
     */
    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if(index < 0) {
            return;
        }
        // A tap selects the track and requests playback.
        seekToPosition(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the <code>ContextMenu</code> for a list item.
     * @param menu the <code>ContextMenu</code> to which menu items are added.
     * @param selectedIndex the position of the selected {@link AudioItem} in the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int selectedIndex) {
        // Only valid indexes of a loaded playlist get a menu. The index becomes each item's id and
        // the group id picks the action in onContextItemSelected, so the group numbers here must
        // match that switch.
        if(playlist != null && playlist.isValidIndex(selectedIndex)) {
            AudioItem item = playlist.getItem(selectedIndex);
            if(item != null) {
                // Track info is offered only when the item exists; otherwise the generic menu
                // title is used.
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // the ringtone item needs a phone
            if (ringtoneAllowed == true && isCellularPhone()) {
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed == true) {
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed == true) {
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed == true) {
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Remembers that a configuration change is retaining this instance.
     * @return the results of super-type's implementation.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, refresh and status state of this activity.
     * @param outState the Bundle to which the state values are written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here mirror those read in onCreate.
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a load is outstanding, so a finished load is not
        // restarted.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView and written only while the
        // dialog is shown; onCreate otherwise defaults it to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if(v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Written so a recreated instance restarts a deferred refresh animation.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // Runs on every start; onStop undoes each binding and registration made here.
        super.onStart();
        // Read again on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds AudioService with the START action and PLAYER_TYPE 0 unless the service is bound
        // or a bind is already pending; BIND_AUTO_CREATE creates the service if needed.
        if (serviceBound == false) {
            if(!bindRequested) {
                bindRequested = true;
                final Intent bindingIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                        null, this, AudioService.class);
                bindingIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                bindService(bindingIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if(!cacheBound) {
            // The cache service is bound whenever it is not bound, without a pending flag.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null) {
            // Playback broadcasts in the default category: state, now-playing text, position,
            // track change and error.
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            // Playlist manager broadcasts for this activity's playlist: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // May run before the service connects, in which case the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves the playlist if needed, cancels the cache sync task, unbinds the audio service
     * and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back on each stop, unless the manager is already
        // saving or expanding.
        if(playlistExpandable && !Audio230361_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested lets the next onStart bind again.
        if(serviceBound == true) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so that later calls look them up again.
        titleView = null;
        seekBar = null;
        // Stops the animation and clears the deferred flag; onRestart resumes work that is still
        // due.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists depend on the manager's status.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio230361_PlaylistManager.getStatus(this);
            // EXPANDED expands again, with the refresh animation. SAVED reloads the file,
            // accepting one up to 86,400,000 ms old. Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the playback state.
     */
    @Override
    protected void onPause() {
        // Position and state are saved on each pause, before any refresh or stop.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from saveToStorage and map to sound types 1, 2 and 4 for
        // the stored track index. A denial or an empty result array does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermSecondary, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermSecondary, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(pendingPermSecondary, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared whatever the outcome, including codes handled by the superclass.
        pendingPermRequest = -1;
        pendingPermSecondary = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, so the controls keep their background. The text color still goes to
        // applyThemeColors, where -1 likewise selects the theme color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Handles clicks on the audio controls: play, pause, stop, previous, next
     * and the shuffle and repeat indicators.
     * @param view the clicked View.
     */
    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id.
        if(view == null) {
            return;
        }
        final int clickedViewId = view.getId();
        if (clickedViewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts its current index, or 0
                // without a playlist, with PLAYER_TYPE 0 as in onStart.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                this.startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (clickedViewId == R.id.pause) {
            // Pause and stop send the service's own actions, whatever playlist it holds.
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if(clickedViewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if(clickedViewId == R.id.prev) {
            // When the service holds this playlist, the step goes to the service. Otherwise only
            // the local selection moves and the list redraws, without playback.
            if(isServicePlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if(clickedViewId == R.id.next) {
            // Same rule as previous: a service step when it holds this playlist, otherwise a
            // manual advance of the local selection.
            if(isServicePlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.error_no_playlist),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (clickedViewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_on));
             } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode,
                        getString(R.string.audio_shuffle_is_off));
             }

        } else if (clickedViewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode currentRepeatMode = getRepeatMode();
            switch (currentRepeatMode) {
                case OFF: {
                    // switch to repeat one
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    // switch to repeat all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    // switch repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Handles the broadcasts of the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared as exact strings; only LOADED, NOT_LOADED, EXPANDED and ERROR
            // lead to work.
            String action = intent.getAction();
            if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service is connected
                // and has no playlist or one matching the old list, meaning the service should
                // follow the new one.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Modes are read from the stored preferences before the swap and override what the
                // loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through its static slot; a null there leaves
                // everything as it was.
                Playlist newPlaylist = Audio230361_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the loaded playlist back with the stored modes applied.
                    savePlaylist();
                    // A service that was following the old list gets the new instance too, even
                    // when syncServicePlaylist left it alone.
                    if(isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateSeekBar();
                    updateSeekBar();
                    isSeekBarDebug();
                    // Resumes blinking when the service holds this playlist in the paused state.
                    if(audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSyncEnabled();
                }
            } else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing file, or one older than the requested age, triggers a fresh expansion,
                // which also saves its result.
                expandPlaylist();
            } else if("com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded playlist, but with no save request, because
                // expandPlaylist asked the manager to save after expanding.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio230361_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if(isSamePlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheSyncEnabled();
                }
                // Ends the animation whether or not a playlist came back.
                stopRefreshAnimation();
            } else if(!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230361.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR is handled, and PLAYLIST_SAVED is ignored. The STATUS extra must name
                // a PlaylistStatus constant or valueOf throws; only ERROR_EXPANDING stops the
                // refresh animation.
                String status = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if(status != null) {
                    final PlaylistStatus opStatus = PlaylistStatus.valueOf(status);
                    switch (opStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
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
     * Receives the results of {@link SetRingtoneService}; no action is taken on them.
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
     * Receives the broadcasts of {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Handles the audio service broadcasts STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is connected and holds this activity's
            // playlist.
            final String action = intent.getAction();
            boolean isSamePlaylist = isServicePlayingPlaylist();
            if(!isSamePlaylist) {
                return;
            }
            if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for an
                // unknown name and also for a missing extra.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing shows the pause button and resets the position to 0:00, while the
                    // title updates from the service.
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and shows play; the title is cleared unless it is the
                    // no_track text.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing re-runs updateSeekBar, which sets the range and restarts the
                    // seekUpdater loop.
                    case Playing: {
                        shouldUpdateSeekBar();
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts blinking the current time.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // update the track states in the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row states in the list depend on playback state, so every state change redraws
                // the list.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
    		} else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION, which defaults to 0 when absent; without
                // a seek bar nothing is shown.
                if(seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    final String time = TimeFormatter.format(seekPos);
                    setCurrentTimeText(time);
                } else {
                    isSeekBarDebug();
                }
            } else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                // A missing or empty text becomes the no_track string. Non-empty text is blanked
                // while the service is stopped and the current status is not no_track; for
                // example, a stopped service with status "Song" shows an empty title.
                String extra = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                if(extra != null && extra.length() != 0) {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        extra = "";
                    }
                } else {
                    extra = getString(R.string.no_track);
                }
                setTrackTitle(extra);
            } else if(!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    // show the error in the now-playing line
                    setTrackTitle(errorMessage);
                }
    		}
    	}
    }

    /**
     * Keeps the reference to the bound {@link AudioService} and syncs its playlist
     * with this activity's playlist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName serviceName, IBinder iBinder) {
            // The binder is cast to ServiceBinder, and its serviceRef supplies the service
            // instance.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // With the service known, the seek bar and buttons can now reflect it.
            updateSeekBar();
            isSeekBarDebug();
            // if state is PAUSED, resume blinking
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // A non-empty, matching service playlist is adopted, so the activity, adapter and
            // service share one instance. An empty or missing one is replaced by this activity's
            // playlist.
            if(playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // Whichever of this method and refreshList first sees both the playlist and the
                // service consumes the fresh-start flag. As in refreshList, track 0 is started only
                // when the service is stopped, or paused on a different playlist.
                if(loadPlaylistPending) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        seekToPosition(0);
                    }
                    loadPlaylistPending  = false;
                }
            }
            // The indicators are refreshed from the stored modes after each connection.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; the service reference and bindRequested stay until onStop
            // or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Keeps the reference to the bound {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Same binder pattern as for the audio service; the cache service is then asked to
            // save its data under Audio230361_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.requestSave("Audio230361_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and cacheLoader; cacheService keeps its last reference.
            cacheBound = false;
            cacheLoader = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Syncs the cache service's entries for the playlist items with the stored files,
     * the prefetch setting and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /** The activity whose playlist and services are synced. */
        Audio230361 activity;

        /**
         * Executes the cache operations.
         * @param param unused.
         * @return true if one or more cache entries were modified, else false.
         */
        @Override
        protected Boolean doInBackground(Object... param) {
            // Runs on a background thread and reads the activity's fields directly, so activity
            // must be assigned before execute, and the services may change during the loop.
            boolean isChanged = false;
            String url;
            CacheItem item;
            // There is nothing to sync without both a playlist and a cache service.
            if(activity.playlist != null && activity.cacheService != null) {
                // The cache and auto-download preferences are read once per run.
                boolean isEnabled = CachePreferences.isCacheEnabled();
                boolean isPrefetch = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    // When the service holds another playlist, its item is taken as
                    // AudioItem.empty(), so each playlist entry is matched against that instead of
                    // the service's track.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    // The loop checks isCancelled at each step, so onStop's cancel ends it between
                    // items.
                    for(int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem plItem = activity.playlist.getItem(i);
                        if(plItem != null) {
                            url = plItem.uri;
                            boolean isServiceItem = plItem.matches(serviceItem);
                            boolean isCached = activity.cacheService.contains(url);
                            if(isCached) {
                                item = activity.cacheService.getItem(url);
                                // drop file entries whose file is gone or whose offline cache is disabled
                                if (item.flagged) {
                                    // A flagged entry stays flagged only while caching is enabled
                                    // and its file exists; otherwise the flag is cleared.
                                    boolean isArchived = isEnabled && activity.cacheFileExists(url);
                                    if (!isArchived) {
                                        activity.cacheService.setFlag(url, false);
                                        isChanged = true;
                                    }
                                }
                                CacheItem.CacheState itemType = item.state;
                                // With auto-download on, QUEUED entries for cacheable, non-live
                                // items start a download without autoplay.
                                if(isPrefetch && itemType == CacheItem.CacheState.QUEUED) {
                                    // enqueue prefetch
                                    if (plItem.isCacheable() && !plItem.type.isLive()) {
                                        activity.cacheService.download(plItem.uri, false, false);
                                    }
                                } else if((itemType == CacheItem.CacheState.PLAYING || itemType == CacheItem.CacheState.STREAMING)
                                        && !(isServiceItem && isSamePlaylist)) {
                                    // Entries still marked PLAYING or STREAMING that are not the
                                    // service's current item on this playlist are reset to
                                    // STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                            // The service's current item then becomes STREAMING or PLAYING while
                            // it plays, depending on isStreaming, or PAUSED while it is paused; a
                            // stopped service leaves the entry as set above.
                            if (isSamePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        isChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        isChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the audio service only the file entries are checked
                    int length = activity.playlist.size();
                    // Without the audio service, only the flagged-file check runs.
                    for(int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item_i = activity.playlist.getItem(i);
                        if(item_i != null) {
                            boolean isArchived;
                            url = item_i.uri;
                            if(activity.cacheService.contains(url)) {
                                CacheItem item_cache = activity.cacheService.getItem(url);
                                if (item_cache.flagged) {
                                    isArchived = isEnabled && activity.cacheFileExists(url);
                                    if (!isArchived) {
                                        activity.cacheService.setFlag(url, false);
                                        isChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // True when any entry changed, which tells onPostExecute to redraw the list.
            return new Boolean(isChanged);
        }

        /**
         * Refreshes the list adapter if changes were made.
         */
        @Override
        protected void onPostExecute(Boolean isChanged) {
            // Runs on the main thread and skips the redraw after cancellation or when nothing
            // changed.
            if(!isCancelled() && isChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Performs no action.
         */
        @Override
        protected void onCancelled() {}
    }
}
