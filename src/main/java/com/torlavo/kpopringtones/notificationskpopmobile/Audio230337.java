/*
 * Shows one fixed playlist as a scrolling list with a control bar, and lets the user set a track
 * as ringtone, notification or alarm sound. onCreate either builds the playlist from resource
 * arrays or asks the playlist manager service to load or expand it; the manager's broadcasts then
 * replace the playlist field. onStart binds the playback and cache services and registers the
 * broadcast receivers, and onStop saves state, unbinds and unregisters them. Buttons, menus and
 * receivers all share the playlist and audioService fields, and they keep the service's playlist
 * in step with the activity's own. Setting a sound first checks write-settings and storage
 * permissions, then passes the track to a separate service.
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

/**
 * Displays an audio playlist with playing and ringtone manager support.
 */

public class Audio230337
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable hands it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * PREF_PLAYLIST and PREF_REPEAT_MODE hold enum names in the shared preferences file returned
     * by getPrefs, so the shuffle and repeat choices carry over to any activity that reads the
     * same file.
     */
    private static final String PREF_PLAYLIST = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go to the activity's own getPreferences file: the first fully visible row,
     * written by savePosition and read back by refreshList, plus the playback state name and
     * current index at pause time.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so a non-null value means it is registered right now.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog fills
     * it on each showing, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the dialog's scroll view. It is saved across recreation and
     * applied after layout in onPrepareDialog, and it is reset to 0 whenever new track info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * -1 means no accent colour yet; onCreate replaces it with the app default, and share uses it
     * to pick a fallback label.
     */
    int accentColor = -1;
    /**
     * Permission flow state: -1 in both means nothing is pending. setAsSound and
     * requestWriteSettings store the request code (1 ringtone, 2 notification, 3 alarm) and row
     * index, so the work can resume from onActivityResult or onRequestPermissionsResult. Every
     * outcome sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Text shown in the track info dialog. showTrackInfo or the tag listener in onPrepareDialog
     * fills it, and it survives recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the view is not found, so it can be saved
     * and restored and compared with the no_track string by the service receiver.
     */
    private String statusText;

    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private LoadTask loadTask;
    /**
     * The refresh action when needRefreshAction keeps it in the menu, otherwise null. While it is
     * null, a progress request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    private Playlist playlist;
    /**
     * One Toast is reused, so a quick series of mode changes replaces the message instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * The starting tint values stay in place until applyColors sets the theme or swatch colour,
     * which onCreate does at the end.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. bindRequested stops
     * onStart from issuing a second bind while a bind made there or in playTrack has not yet
     * connected.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which sound and share entries the context menu offers, and they are
     * checked again when an entry is chosen. With allowShare false the share entry (group 4) is
     * neither added nor acted on.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = false;
    /**
     * Set when refresh progress is asked for before the refresh menu item exists; saved in
     * instance state and honoured in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item stays in the options menu; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand, not one built directly from resources. It controls saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh start (no saved state). It lets either the service connection or
     * refreshList start track 0 once.
     */
    private boolean initialLoad;
    /**
     * True while the track info dialog should be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
     * so a recreated activity shows that dialog's fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task. Cancelling dialog 3 cancels and clears it, and so does onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live item's uri by isNotLastBad to decide whether to fetch stream metadata.
     * It is volatile because background tasks may touch it, and it is restored from instance
     * state.
     */
    volatile String lastHtml;
    /**
     * False, so onCreateOptionsMenu removes the share action.
     */
    private boolean showShareAction = false;
    /**
     * Phase of the paused-time blink; each tick shows the time view when true, then flips it.
     */
    private boolean blinkVisible = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Created with the activity on the main thread; task callbacks post their dialog work through
     * it so the work runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up lazily and cached; updatePlayPause always makes one of the two visible and the
     * other gone.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Display rotation recorded during onCreate.
     */
    private int lastRotation = -1;

    /**
     * Once the playback service connects, this callback brings the seek bar, blink state, playlist
     * and mode indicators up to date.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its service reference is taken as the
            // AudioService instance.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Now that the service is reachable, the seek bar, title and play/pause state can be
            // filled in, and the once-a-second progress updates start if the service is playing.
            updateSeekBar();
            // When playback was already paused before binding, the current time starts blinking
            // right away, as the paused broadcast would otherwise have started it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciles playlists: if the service holds a non-empty list that matches ours, the
            // activity switches to the service's instance so the list shows its live current index
            // and state. If the service's list is empty, ours is handed over. A non-matching
            // service list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting startIndex and turning autoplay off keeps the hand-over from
                        // starting playback by itself.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no usable playlist, so it gets this one, again with autoplay
                    // off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // initialLoad is true only after a fresh start. Track 0 is considered once, either
                // here or in refreshList under the same conditions, whichever first has both a
                // playlist and the service, and the flag is then cleared.
                if (initialLoad) {
                    boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
                    // Example: a stopped service starts track 0, and so does a service paused on
                    // some other playlist. A service playing, or paused on this same playlist, is
                    // left as it is.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
                        playTrack(0);
                    }

                    initialLoad = false;
                }
            }

            // Indicators always follow the saved preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is used directly by the context menu actions and CacheSyncTask
            // while bound.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // As soon as the service is bound, requestSave is called with the activity's cache
            // file name.
            cacheService.requestSave("Audio230337_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the load task reference.
            loadTask = null;
        }
    };

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles the time view. Starting with blinkVisible false, the first tick
            // hides the text and the second shows it, so it alternates until the timer is stopped.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The checks run in this order: external storage must be mounted, a playlist must exist, the
     * index must be valid, live streams are refused, and a ringtone is refused on devices without
     * telephony. Only then is the item, its folder and the RingtoneManager type sent to
     * SetRingtoneService. Every refusal shows a toast and nothing else.
     */
    private void setSound(int index, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getSoundTypeName supplies the sound's name for the message; it throws for anything
            // other than the three RingtoneManager types.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isCellularDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The work happens in the service; its outcome comes back as a RINGTONE_SET or
                    // ERROR broadcast to SetRingtoneReceiver.
                    Intent sendIntent = new Intent(this, SetRingtoneService.class);
                    sendIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                    sendIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    sendIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(sendIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated before the view lookup, so the title is remembered and saved even when
     * the control bar is not inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // The view is cached once found. onStop, and playTrack, clear the cache so the next call
        // looks it up again.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The cached view is shared with the blink timer, which only blinks once this lookup has
     * succeeded.
     */
    private void setTimeCurrent(String current) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(current);
        }
    }

    private void setTimeTotal(String total) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(total);
        }
    }

    /**
     * On the first call this creates the adapter, with the activity as both row-click and
     * context-menu listener. Later calls only swap in the current playlist. It then scrolls to the
     * row saved by savePosition and, on a fresh start with the service bound, may start track 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio230337);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved top row defaults to 0, so a first launch starts at the top of the list.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int top = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }

        // Same rule as in the service connection; whichever runs first with both a playlist and
        // the service clears initialLoad.
        if (initialLoad && (playlist != null) && (audioService != null)) {
            boolean playlistLoaded = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
                playTrack(0);
            }

            initialLoad = false;
        }
    }

    /**
     * Builds share text from the item's tags. Example: title "Song", artist "A", album "B" gives
     * "Song (A, B)"; title alone gives "Song"; album alone gives "Song (B)". If the item has a
     * URL, a space and the uri are appended. Without a title the uri alone is used, and with no
     * item the listening_to format gets an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                listeningText = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Brackets are added only when at least one of artist, album or year is present;
                // the parts inside are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;

                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }

                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            listeningText += album;

                            if (hasYear) {
                                listeningText += ", " + year;
                            }
                        } else if (hasYear) {
                            listeningText += year;
                        }
                    }

                    listeningText += ")";
                }

                // The URL is added only on the titled path; untitled items already show their uri.
                if (item.hasUrl()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += item.uri;
                }
            } else {
                String baseUri = item.uri;
                if ((baseUri != null) && (baseUri.length() > 0)) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Stores the first fully visible row; NO_POSITION (no row fully visible, e.g. empty list) is
     * stored as 0. With a playlist, its playback state name and current index are written too.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION) {
                top = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, top);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to read Audio230337_playlist.json if it is no older than
     * maxAgeMillis. The answer comes as PLAYLIST_LOADED, after which the receiver takes the static
     * current playlist, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.action.LOAD",
                null,
                this,
                Audio230337_PlaylistManager.class);

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230337_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself travels through the manager's
     * static current-playlist slot, which must be set before the service is started.
     */
    private void savePlaylistState() {
        Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.action.SAVE",
                null,
                this,
                Audio230337_PlaylistManager.class);

        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230337_playlist.json");
        Audio230337_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Publishes an empty playlist template (fixed id, automatic source, saved shuffle and repeat
     * modes, this class name) through the static slot. It then asks the manager to fill it from
     * the four track resource arrays and save it to the same JSON file. The refresh progress runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio230337_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230337/playlist_712534_617121_230337";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.className = getClass().getName();
        Audio230337_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230337_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230337_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230337_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230337_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", "Audio230337_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Expands the refresh action as a progress view if the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a request made before the menu existed is dropped once
     * refresh ends.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The superclass asks this to decide whether the parent activity can be reached; the answer
     * comes from the shared parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Named shared preferences file, separate from the per-activity getPreferences file used for
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored name is converted with valueOf, which throws IllegalArgumentException for a
     * string that is not a RepeatMode constant; OFF is the default when nothing is stored. The
     * playlist, service and OFF fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rules as getRepeatModeSetting: the stored name goes through valueOf with SEQUENTIAL as
     * default, and the fallback chain runs only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(
                    PREF_PLAYLIST,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return  mode;
    }

    /**
     * Looks up the seek bar on every call and enables it only when the service holds a playlist
     * matching this one. If the track is prepared, it sets the bar to the duration and position,
     * shows both times, and schedules progressUpdater while playing. Unprepared tracks show 0. It
     * installs a listener that seeks on user drags and ends by syncing the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view has not been looked
                    // up yet; playTrack and onStop clear the view reference to force this refresh.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;
                    // -1 from the service means no position; both the bar and the label then show
                    // zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setTimeCurrent(time);

                    int duration = audioService.getDuration();
                    // -1 duration shows "0:00" as the total.
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater; it keeps rescheduling itself only
                        // while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        // A drag seeks the service only while it plays this
                                        // playlist, but the time label follows the thumb whenever
                                        // the service is bound.
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }

                                        setTimeCurrent(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True means the service holds a playlist matching this one, not that audio is sounding;
     * paused and stopped states count too.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Runs on the seek bar's message queue: it copies the service position to the bar and label,
     * then posts itself again after 1000 ms while the service is playing. Once playback stops, the
     * chain ends until updateSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        // Position -1 goes to the bar as is, while the label shows "0:00".
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A missing telephony manager counts as cellular; only PHONE_TYPE_NONE counts as a device
     * without a phone.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The requested state is ANDed with isPlaylistPlaying, so when the service is busy with
     * another playlist the play button shows even if audio is playing. Example: playing=true with
     * a non-matching service list makes play visible and pause gone.
     */
    private void updatePlayPause(boolean playing) {
        boolean isPlaylistPlaying = isPlaylistPlaying();
        playing &= isPlaylistPlaying;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream and swaps progress dialog 3 for info dialog 2,
     * posted through the handler so it runs on the UI thread. The pending task and item are
     * cleared first.
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    String copyText = "";
                    // The empty check is by reference, so only the exact object returned by
                    // empty() counts as no info.
                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String newline = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // Example: item title "Radio" with song title "Tune" gives "Radio", two
                        // line separators, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (title.length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title);
                        // A status of 0 reads as offline; any other value reads as online.
                        boolean online = info.status != 0;

                        // The stream statistics become five lines: status, current and unique
                        // listeners, peak, max and bitrate. They are shown in the shoutcast
                        // section of the dialog.
                        copyText = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = copyText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True only when the uri is non-null and differs from lastHtml. onPrepareDialog fetches stream
     * metadata only when this is true and otherwise shows empty info at once.
     */
    private boolean isNotLastBad(String origUrl) {
        return (origUrl != null) && (!origUrl.equals(lastHtml));
    }

    /**
     * Short-circuits: without a bound cache service, or with a null or empty uri, the answer is
     * false without touching the file system.
     */
    private boolean cacheFileExists(String uri) {
        return (cacheService != null) &&
                (uri != null) &&
                (uri.length() > 0) &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. If the service has no
        // playlist, the new list is handed over directly, with no index or state copied.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds the activity's current list instance, the index and
                // state adjustment is skipped. When it holds another list, that list must match
                // the new one; otherwise the method returns and leaves the service as it is.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's current index is trusted only if its item is the
                    // service's current item. Otherwise the new list is searched for that item,
                    // first by item and then by uri, and -1 means not found.
                    int trackIndexInPlaylist = servicePlaylist.getCurrentIndex();
                    if ((trackIndexInPlaylist == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(trackIndexInPlaylist), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndexInPlaylist = newPlaylist.indexOf(serviceItem);
                            if (trackIndexInPlaylist == -1) {
                                trackIndexInPlaylist = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndexInPlaylist = -1;
                        }
                    }

                    // An index that is not valid for the new list (for example -1) leaves its
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndexInPlaylist)) {
                        newPlaylist.setCurrentIndex(trackIndexInPlaylist);
                    }
                }

                // The new list takes over the service's playback state so rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 on every hand-over, as at every other place that passes a
            // playlist to the service.
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE only recolours the existing image with the primary colour. SEQUENTIAL and any other
     * value restore the shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's. When turning shuffle on, the
     * activity list is shuffled, and the service list is shuffled too unless it already has the
     * same order; if the service holds the same instance, the order check prevents a second
     * shuffle. Switching to SEQUENTIAL does not reorder anything here. The mode is then shown,
     * persisted, and announced if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist listPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (listPlaylist != null) {
            listPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? (!listPlaylist.hasSameOrder(playlist)) : true)) {
                listPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST, mode.name());
                // commit writes synchronously, so the next getShuffleModeSetting call sees the new
                // value.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
     * primary colour, and ALL_TRACKS the repeat icon in the primary colour; any other value looks
     * like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first so playback follows the new mode, then the activity's playlist,
     * the indicator and the stored preference are updated. A non-empty message appears as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    // Checks the storage permission before setting the track as ringtone, notification or alarm sound.
    private void setAsSound(int requestCode, int trackIndex) {
        // The request is recorded before any check, so the permission result callbacks know which
        // sound and row to continue with.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a dialog explains it. OK launches the permission
            // request with the stored code, and any other button or a cancel clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio230337.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        positiveListener,
                        cancelListener);
                return;
            }

            // The system request reuses the sound code as its request code, so
            // onRequestPermissionsResult can map 1, 2 and 3 back to the sound type.
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                    requestCode);
            return;
        }

        // Permission is already granted: the codes match the context menu groups (1 ringtone, 2
        // notification, 3 alarm), and any other code does nothing. The pending state is cleared
        // afterwards.
        switch (requestCode) {
            case 1:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need for write-settings access; OK opens the system screen for this package
     * with request code 50. onActivityResult then resumes setAsSound if access was granted, and
     * declining clears the pending request.
     */
    private void requestWriteSettings(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                positiveListener,
                cancelListener);
    }

    /**
     * The same click listener serves both buttons; its switch tells OK from Cancel by the button
     * constant. The cancel listener covers dismissal by back press or touching outside.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages are ignored. Otherwise the single cached Toast has its text replaced
     * and is shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means take the primary colour from the toolbar theme's text colour; if no toolbar theme
     * is set, primaryColor keeps its previous value. The secondary colour is the theme's inactive
     * form of the primary and falls back to the primary itself. Buttons and times get the primary
     * colour, the shuffle and repeat indicators the secondary.
     */
    private void applyColors(int newColor) {
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = newColor;
        }

        // Set colors
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The current index is set first, so the list highlights the row even when no service is
     * bound. The row item comes from the adapter, and the method needs recyclerView, which
     * onCreate sets. With a service, the playlist is handed over without autoplay and a play
     * intent carries the track index. The title view reference is then dropped so updateSeekBar
     * fetches the new title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                trackTitleView = null;
                // Before the connection exists, the play intent is also used to bind. The
                // connection callback then reconciles the playlist and updates the seek bar; once
                // bound, the bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230337_activity_title);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbar colour of -1 leaves the control bar background as it is. The text colour always
     * goes to applyColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(
            int toolbarColor,
            int swatchTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(swatchTextColor);
    }

    /**
     * Replaces the superclass behaviour with nothing; leaving the app through home takes no action
     * here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every activity of this type uses the shared audio_main layout; the control bar is
        // inflated later from a stub in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. If access is now granted and a request is pending,
        // setAsSound resumes it, which may still ask for storage permission. Otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsSound(pendingRequestCode, pendingTrackIndex);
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
        if (view != null) {
            switch (view.getId()) {
                // Play hands the service the activity's playlist and plays its current index, or 0
                // without a playlist; player type 0 is sent with it.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0
                        );
                        playIntent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                                0
                        );
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this playlist, previous and next go to the service.
                    // Otherwise only the local selection moves and the list is redrawn; nothing
                    // starts playing.
                    if (isPlaylistPlaying()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // The toggle reads the stored setting, not the playlist field, so it stays
                // consistent with the indicator.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
                    // the new mode.
                    Playlist.RepeatMode mode = getRepeatModeSetting();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The group id encodes the action and the item id encodes the row, which onContextItemSelected
     * decodes. Group 6 is track info, 1 ringtone (only on phone devices), 2 notification, 3 alarm
     * and 4 share. An invalid position produces an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isCellularDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (allowNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as a click on a row that is no longer bound, are ignored.
     */
    @Override public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id holds the row position, and INVALID_POSITION goes to the superclass. Groups
     * that are not handled below also fall through to the superclass; every handled group returns
     * true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();

        if (index == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (allowRingtone) {
                    // Write-settings access is checked before storage permission. Without it,
                    // requestWriteSettings stores the request and resumes it after the system
                    // screen returns.
                    if (canWriteSettings()) {
                        setAsSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }

                break;
            case 2: // Notification sound
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setAsSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }

                break;
            case 3: // Alarm sound
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setAsSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }

                break;
            case 4: // Share
                if (allowShare) {
                    intent = null;
                    String listeningText;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            listeningText = buildListeningText(track);
                            if (listeningText.length() == 0) {
                                // If the share text comes out empty, the app label for the accent
                                // colour is used in the listening_to format.
                                String title = AppColors.getLabel(this, accentColor);
                                listeningText = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }

                break;
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLive();
                        // Storing the item and showing progress dialog 3 is enough;
                        // onPrepareDialog starts the right metadata task for it.
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }

                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Only cacheable, non-live tracks are downloaded. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent with the uri and autoplay true
                    // starts the service.
                    if ((track != null) && (track.isCacheable() && !track.type.isLive())) {
                        if (cacheService != null) {
                            cacheService.download(
                                track.uri,
                                false,
                                true);
                        } else {
                            intent = new Intent(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                    track.uri);
                            intent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Same as download-and-play, but with autoplay false in both the direct call
                    // and the intent.
                    if ((track != null) && (track.isCacheable() && !track.type.isLive())) {
                        if (cacheService != null) {
                            cacheService.download(
                                track.uri,
                                false,
                                false);
                        } else {
                            intent = new Intent(
                                "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                track.uri);
                            intent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                }

                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(
                                track.uri);
                    }
                }

                break;
            case 14: // Play
            case 15: // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track; otherwise the selection is ignored.
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 17: // Stop
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            case 18: // Rewind
                boolean changed = false;
                if (audioService != null) {
                    if (playlist != null) {
                        // For the current track the service seeks to 0. In either case the cache
                        // item's version is set to 0 when the cache service is bound, and the list
                        // is redrawn only if something changed.
                        boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemVersion(
                                    playlist.getUri(index),
                                    0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemVersion(
                                playlist.getUri(index),
                                0);
                            changed = true;
                        }
                    }
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            case 19: // Delete download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Deletes through the bound service, or with a DELETE intent carrying the
                        // uri when the service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            intent = new Intent(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            intent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                    track.uri);

                            startService(intent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230337_activity_title);

        // The control bar is inflated from the stub. NO_ID lets the inflated layout keep its own
        // id; if inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All control buttons send clicks to onClick. Each lookup is null-checked, so a layout
        // without the control bar still works.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton view = (ImageButton)findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = (ImageButton)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // The list is required: refreshList and playTrack read the adapter from it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppColors.getDefaultColor(this);
        }

        // The local flag also turns true when a fetch was in progress at save time, so a pending
        // track info request counts as showing info.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may start track 0 by itself; a recreated activity never does.
        initialLoad = (savedInstanceState == null);

        // When the manager is idle, an expandable playlist is loaded from the saved file, and a
        // fixed one is built from the resource arrays at once and shown. When the manager is busy,
        // the result arrives later by broadcast; only the flags are set and progress is shown if
        // it is expanding.
        if (!Audio230337_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio230337_track_types,
                    R.array.Audio230337_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // While track info is showing, maxAge is 0 instead of one day (60 × 60 × 24 × 1000
                // = 86,400,000 ms).
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 60L * 60L * 24L * 1000L;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230337/playlist_712534_617121_230337";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                    this,
                    R.array.Audio230337_track_files,
                    R.array.Audio230337_track_titles,
                    R.array.Audio230337_track_descriptions,
                    R.array.Audio230337_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleModeSetting();
                loaded.repeatMode = getRepeatModeSetting();
                loaded.className = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio230337_track_types,
                        R.array.Audio230337_track_files);

                // On a fresh start the refresh action is offered exactly when the playlist is
                // expandable; a recreated activity keeps the restored value.
                needRefreshAction = playlistExpandable;
            }

            if (Audio230337_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours are applied first; onToolbarSwatchReady may replace them later with the
        // swatch colour.
        applyColors(-1);
    }

    /**
     * Managed dialogs: each id is created once and then prepared by onPrepareDialog on every
     * showDialog. Dialog 2 is the track info view, whose OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also removes the cached dialog, so the next showDialog(3)
                        // builds it anew. Without a running task, a cancel leaves the state
                        // untouched.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction false the share item is removed; otherwise it is forced to always
        // show with the share icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        // The refresh item is kept and cached only when needed, and any progress deferred before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the superclass overload with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Once the superclass has handled the delayed ad load, the banner is loaded into the content
     * ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Service binding and receivers are released in onStop. Here the blink is stopped and the
        // metadata task cancelled so it cannot post dialogs to a destroyed activity.
        super.onDestroy();
        blinkTimer.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.share:
                String text = "";
                // With a prepared track, the share text uses the service's now-playing text,
                // unless it is the no_track string, followed by the item's uri if it has one.
                // Otherwise it uses the playlist's current item. If both are empty, the app label
                // fills the listening_to format.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String title = AppColors.getLabel(this, accentColor);
                    text = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                itemHandled = true;
                break;
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }

                itemHandled = true;
                break;
            // The shuffle items change the mode without a toast and leave itemHandled false, so
            // the superclass still sees the selection afterwards.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat choices need a playlist; without one they are left to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }

                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    itemHandled = true;
                }

                break;
        }

        // Unhandled items return the superclass's answer.
        if (!itemHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, so returning to the
        // screen restores the scroll.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Dialog 2 is filled only while showingTrackInfo is set and its view exists;
                // otherwise it shows whatever it held before.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    return;
                }

                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    String newTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    titleView.setText(newTitle);
                }

                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when the value is
                // non-empty and hidden together otherwise; artist, album, year, shoutcast and
                // description all follow this pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the
                        // scroll view has laid out the new text.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Dialog 3 starts the fetch for trackInfoItem. Live streams use StreamMetadataTask
                // unless isNotLastBad says the uri matches lastHtml, in which case empty info is
                // shown at once. Local tracks read their tags with an asset or file task. Without
                // an item, the progress dialog is removed.
                final AudioItem getting = this.trackInfoItem;
                if (getting != null) {
                    if (getting.type.isLive()) {
                        boolean bad7 = isNotLastBad(getting.uri);
                        if (bad7) {
                            final String origUrl = getting.uri;
                            trackInfoItem = getting;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // showTrackInfo posts its own UI work, so calling it straight
                                    // from the task's callback is fine.
                                    showTrackInfo(getting, info);
                                }
                            };

                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            this.infoTask = task;
                            String[] params = new String[1];
                            params[0] = origUrl;
                            task.execute(params);
                        } else {
                            showTrackInfo(getting, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = getting;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                // The task and item are cleared before the UI work is posted, so a
                                // later cancel or save no longer sees a fetch in progress.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                public void run() {
                                                    // Falls back to the playlist item when the task
                                                    // returns no metadata (null or empty info).
                                                    boolean hasTags = (info != null) && (info != TrackInfo2.empty());
                                                    removeDialog(3);
                                                    trackInfoTitle = hasTags ? info.title : getting.title;
                                                    trackInfoArtist = hasTags ? info.artist : getting.artist;
                                                    trackInfoAlbum = hasTags ? info.album : getting.album;
                                                    trackInfoYear = hasTags ? info.year : getting.year;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = getting.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            }
                                    );
                                }
                            }
                        };

                        // Assets are opened relative to the playlist folder when it is non-empty.
                        // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3", while an
                        // empty folder opens "a.mp3".
                        if (getting.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            infoTask = task;
                            try {
                                String assetName = getting.uri;
                                String dir = (playlist != null) ? playlist.folder : null;
                                String filename = (dir != null) && (!"".equals(dir)) ? dir + "/" + assetName : assetName;
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                public void run() {
                                                    showTrackInfo(getting, TrackInfo2.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            // Any other track is read as a file given by its uri.
                            FileInfoTask task = new FileInfoTask(infoListener);
                            infoTask = task;
                            String[] params = new String[1];
                            params[0] = getting.uri;
                            task.execute(params);
                        }
                    }
                } else if (handler != null) {
                    // Removal is posted rather than done inside onPrepareDialog, which is still
                    // preparing this same dialog.
                    handler.post(
                            new Runnable() {
                                public void run() {
                                    Audio230337.this.removeDialog(3);
                                }
                            }
                    );
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // SEQUENTIAL checks the shuffle_mode_off item and any other mode checks shuffle_mode_on,
        // so the submenu always reflects the stored setting.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleModeSetting();
                boolean isShuffleOn = (mode == Playlist.ShuffleMode.SEQUENTIAL);
                int menuItemId = (isShuffleOn ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = shuffleMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatModeSetting();
                // Starts on the off item, so an unlisted mode still checks an item.
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // The track index comes from pendingTrackIndex, not the request. An empty result array, as
        // after an interrupted request, or a denial does nothing. Unknown codes go to the
        // superclass, and the pending state is cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, and
        // a SAVED status reloads the file if it is under one day old (1000 × 60 × 60 × 24 =
        // 86,400,000 ms, within int range). Other statuses leave the playlist as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio230337_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration change before the superclass builds its retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // An unfinished fetch is saved so onCreate can treat the info dialog as showing after
        // recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start, since it can change while the activity is
        // stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0. bindRequested stops a second bind while
        // this one is pending, and the connection callback finishes the set-up.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    audioConnection,
                    BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Service broadcasts cover state, now-playing text, position, track change and errors; the
        // default category is added to match the service's intents.
        if (audioServiceReceiver == null) {
            IntentFilter notificationFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            notificationFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            notificationFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            notificationFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            notificationFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            notificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, notificationFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter notificationFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            notificationFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            notificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, notificationFilter);
            }
        }

        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts, which carry the results of loadPlaylist, expandPlaylist and
        // savePlaylistState.
        if (playlistManagerReceiver == null) {
            IntentFilter notificationFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_LOADED");
            notificationFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notificationFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_SAVED");
            notificationFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            notificationFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.ERROR");
            notificationFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, notificationFilter);
            }
        }

        // Called before the service connects, this usually disables the seek bar;
        // onServiceConnected enables it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding, so
        // two writes of the same file are not started.
        if (playlistExpandable && (!Audio230337_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset only together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are dropped so the next lookups find the current views, and any running
        // refresh progress is collapsed.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        /**
         * Handles each manager result. Loaded and expanded playlists replace the playlist field,
         * take the saved modes, are synced into the service and shown. Loaded lists are also saved
         * again. Not-loaded triggers an expansion, and error statuses stop the refresh progress
         * only for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or its list matches the previous one. The service then gets the new
                // list too.
                boolean autoplay = ((audioService != null) &&
                                    ((audioService.getPlaylist() == null) ||
                                     audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
                Playlist plist = Audio230337_PlaylistManager.getCurrentPlaylist();

                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    // syncServicePlaylist runs before the adapter refresh, so the service's
                    // current index and state are already copied into the list that refreshList
                    // shows.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    savePlaylistState();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    // If the service is paused on this playlist, the time display starts blinking,
                    // just as the paused state broadcast would start it.
                    if ((audioService != null) &&
                            isPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoplay = ((audioService != null) &&
                                    ((audioService.getPlaylist() == null) ||
                                     audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatModeSetting = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleModeSetting = getShuffleModeSetting();
                Playlist plist = Audio230337_PlaylistManager.getCurrentPlaylist();

                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = repeatModeSetting;
                    playlist.shuffleMode = shuffleModeSetting;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when no playlist was published.
                stopRefreshProgress();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230337.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is converted with valueOf, which throws for a name that is
                    // not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist; this
         * stops another playlist's events from changing this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            boolean isPlaying = isPlaylistPlaying();
            if (!isPlaying) {
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String serviceStateText = i.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                i.getIntExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                        0);
                // The state name is converted with valueOf, which throws for a missing or unknown
                // name.
                AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(serviceStateText);

                switch (serviceState) {
                    // Paused shows the play button and starts the blink. Playing refreshes the
                    // seek bar and ends the blink with the time visible. Stopped zeros bar and
                    // time, and blanks the title unless it shows no_track. Preparing shows the new
                    // title and the pause button and zeros the time.
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPause(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn so row states match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek updates are dropped while the seek bar has not been looked up, as after
                // onStop.
                if (seekBar != null) {
                    int position = i.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = i.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While stopped, any other text is
                // blanked unless the title already reads no_track.
                if ((newStatusText == null) || (newStatusText.length() == 0)) {
                    newStatusText = getString(R.string.no_track);
                } else {
                    if (    (audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                        newStatusText = "";
                    }
                }

                setTrackTitle(newStatusText);
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it unchanged.
                String errorText = i.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; the background thread reads this activity's playlist and
         * services directly.
         */
        Audio230337 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            // Becomes true when any cache item's flag or state changes, so onPostExecute knows to
            // redraw the list.
            boolean found = false;
            Playlist currentList = activity.playlist;

            if ((currentList != null) && (activity.cacheService != null)) {
                // cleanup and prefetch come from the cache preferences: whether flagged items may
                // keep their files, and whether queued items should download.
                boolean cleanup = CachePreferences.isCacheEnabled();
                boolean prefetch = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The item being played counts only when the service holds this same list;
                    // otherwise AudioItem.empty() stands in so no row matches it.
                    AudioItem playing = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String baseUri = item.uri;
                            boolean isPlaying = item.matches(playing);

                            if (activity.cacheService.contains(baseUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(baseUri);
                                // A flagged item loses its flag when its file is missing. With the
                                // cache disabled, exists is forced false, so every flagged item is
                                // unflagged.
                                if (cacheItem.flagged) {
                                    boolean exists = cleanup && activity.cacheFileExists(baseUri);
                                    if (!exists) {
                                        activity.cacheService.setFlag(baseUri, false);
                                        found = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items start downloading, but only
                                // cacheable non-live ones and without autoplay.
                                if (prefetch && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        boolean liveStream = item.type.isLive();
                                        if (!liveStream) {
                                            activity.cacheService.download(
                                                item.uri,
                                                false,
                                                false);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Rows left in PLAYING or STREAMING that are not the service's
                                    // current item are set to STOPPED.
                                    if (!isSameList || !isPlaying) {
                                        activity.cacheService.setStatus(
                                                baseUri,
                                                CacheItem.CacheState.STOPPED);
                                        found = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped service leaves its state
                            // alone.
                            if (isSameList && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                baseUri,
                                                CacheItem.CacheState.STREAMING);
                                        found = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                baseUri,
                                                CacheItem.CacheState.PLAYING);
                                        found = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                        baseUri,
                                        CacheItem.CacheState.PAUSED);
                                    found = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag cleanup runs; play states are left
                    // as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String baseUri = item.uri;
                            if (activity.cacheService.contains(baseUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(baseUri);
                                if (cacheItem.flagged) {
                                    boolean exists = cleanup && activity.cacheFileExists(baseUri);
                                    if (!exists) {
                                        activity.cacheService.setFlag(baseUri, false);
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed as a Boolean for onPostExecute.
            return new Boolean(found);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean found = (Boolean)result;
            // The list is redrawn on the UI thread only when the task was not cancelled and some
            // state changed.
            if (!isCancelled() && found && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
