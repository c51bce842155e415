/*
 * Shows a fixed track list as a ringtone-picker screen: it plays tracks through a bound
 * AudioService, keeps per-track cache state in step with AudioCacheService, and lets the user set
 * a track as ringtone, notification or alarm sound through SetRingtoneService. The playlist comes
 * either straight from resource arrays or from Audio230349_PlaylistManager. That manager is driven
 * by LOAD, EXPAND and SAVE intents and answers with broadcasts that PlaylistManagerReceiver
 * handles. onStart binds both services and registers three receivers, and onStop undoes each of
 * them, so the service and receiver fields are only live between those two calls. The playlist
 * field, audioService and the flags pendingAutoStart, refreshNeeded and progressPending are shared
 * by the lifecycle methods, the service connection, the receivers and the menu code. Their order
 * matters: auto-start, for example, fires in whichever of onServiceConnected or
 * refreshPlaylistView first sees both a playlist and a service.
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

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click listener for the transport buttons and the item-click and
 * context-menu listener handed to its PlaylistAdapter, so taps on rows and long presses on rows
 * come back into this class.
 */
public class Audio230349 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    @Override
    public String[] getParentClassNamesArray() {
        // Reads the string array resource on every call instead of caching it.
        return getResources().getStringArray(
                com.torlavo.kpopringtones.notificationskpopmobile.R.array.activity_000_classes);
    }

    private static boolean defaultEnabled = true;
    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() { return ("Audio".toLowerCase() + "_event"); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager
     * (load, expand, save) instead of being built in place; it is saved and restored with the
     * instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set for
     * expandable playlists and survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item cached by onCreateOptionsMenu, or null when the menu has not been created
     * yet or the item was removed; updateRefreshAction and stopRefreshAnimation expand or collapse
     * its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh progress was asked for before refreshItem existed, so
     * onCreateOptionsMenu can replay it; it is kept across recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void setContentView() { setContentView(
            com.torlavo.kpopringtones.notificationskpopmobile.R.layout.audio_main); }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.torlavo.kpopringtones.notificationskpopmobile.R.
                string.Audio230349_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean isParentReachable() { return navigationHelper.isReachable(this, "material"); }
    /**
     * The empty override means the superclass version of this callback is never run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.torlavo.kpopringtones.notificationskpopmobile.R.string.Audio230349_activity_title);

        // The controller bar is inflated from a stub; with NO_ID the inflated root keeps whatever
        // id its own layout gives it, and the stub is hidden if inflation yields nothing.
        ViewStub stubController = (ViewStub) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.music_controls);
        if (stubController != null) {
            stubController.setLayoutResource(com.torlavo.kpopringtones.notificationskpopmobile.R.layout.music_controls);
            stubController.setInflatedId(View.NO_ID);
            View controller = stubController.inflate();
            if (controller == null) stubController.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the remaining buttons only need this activity as their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);

        // use this setting to improve performance if you know that changes in content do not change
        // the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not chosen yet"; the resolved value is later passed to AppColors.getLabel when
        // share text falls back to the app label.
        if (themeResId == -1) themeResId =
                com.torlavo.kpopringtones.notificationskpopmobile.AppColors.getDefaultColor(this);
        // Becomes true if the track-info dialog was showing or a track-info fetch was in progress
        // (trackInfoItem was saved), and then changes the maximum age used for the playlist load
        // below.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = showingTrackInfo;
            // Each key read here must match the key written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) savedShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status or now-playing text back into the title view right away, before
            // any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-start is allowed only on a fresh launch, not after recreation, so rotating the
        // screen never restarts playback.
        pendingAutoStart = savedInstanceState == null;
        // While the manager is neither loading nor expanding, the playlist source is decided here;
        // otherwise its pending broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio230349_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.torlavo.kpopringtones.notificationskpopmobile.R.array.
                            Audio230349_track_types,
                    com.torlavo.kpopringtones.notificationskpopmobile.R.array.
                            Audio230349_track_files);
            if (playlistExpandable) {
                // For example, with no track-info dialog to restore the load accepts a saved file
                // up to 24 * 60 * 60 * 1000 = 86,400,000 ms old; with one being restored it passes
                // 0 instead.
                long maxAgeMilliSecs = 0L;
                // Expandable playlists keep the refresh item in the options menu so the user can
                // re-expand them.
                refreshNeeded = true;
                if (!showingTrackInfo && !savedShowingTrackInfo) maxAgeMilliSecs = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays, so the list can be shown at once without any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio230349/playlist_712534_617121_230349";
                // fromResources returns the expander that is used from here on, so its result is
                // assigned back instead of the original object being kept.
                expander = expander.fromResources(this,
                        com.torlavo.kpopringtones.notificationskpopmobile.R.array.
                                Audio230349_track_files,
                        com.torlavo.kpopringtones.notificationskpopmobile.R.array.
                                Audio230349_track_titles,
                        com.torlavo.kpopringtones.notificationskpopmobile.R.array.
                                Audio230349_track_descriptions,
                        com.torlavo.kpopringtones.notificationskpopmobile.R.array.
                                Audio230349_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat start from the values stored by setPlaylistMode and
                // setRepeatMode, so the user's choice survives restarts.
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                // refreshPlaylistView then attaches the adapter and may consume pendingAutoStart
                // if the audio service is already connected.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Manager busy: on a fresh launch the flags are computed here, because the restore
            // branch above did not run; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.torlavo.kpopringtones.notificationskpopmobile.R.array.
                                Audio230349_track_types,
                        com.torlavo.kpopringtones.notificationskpopmobile.R.array.
                                Audio230349_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion in progress shows the refresh progress, or marks it pending until the
            // menu exists.
            if (Audio230349_PlaylistManager.isExpanding(this)) updateRefreshAction();
        }

        // Make the volume controls adjust the music volume:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.contentAdLayout);
        // The same banner load is repeated in onDelayedAdLoad.
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) displayRotation = disp.getRotation();

        // -1 means "no swatch", so colours come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(-1);
    }

    /**
     * Tints the controller views. A swatchHexColor other than -1 becomes the active colour. With
     * -1 the toolbar theme's text colour is used, or the previous activeColor when the theme
     * attribute is absent. The inactive colour is derived from the active one through the toolbar
     * theme, or equals it when there is no such theme. Transport buttons and time and title texts
     * get the active colour, and the shuffle and repeat indicators get the inactive one until
     * updateShuffleIcon or updateRepeatIcon recolour them by mode.
     */
    private void applyThemeColors(int swatchHexColor) {
        int toolbarTheme;
        int activeColor = this.activeColor;
        if (swatchHexColor != -1) {
            activeColor = swatchHexColor;
        } else {
            toolbarTheme = ThemeUtils.resolveResourceId(this,
                    com.torlavo.kpopringtones.notificationskpopmobile.R.
                            attr.toolbar_theme);
            if (toolbarTheme != 0) activeColor = ThemeUtils.getTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        this.activeColor = activeColor;
        // inactiveColor starts equal to the active colour and only differs when a toolbar theme
        // exists to derive it from.
        this.inactiveColor = this.activeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this,
                com.torlavo.kpopringtones.notificationskpopmobile.R.
                        attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = (ImageView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.torlavo.kpopringtones.notificationskpopmobile.R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }
    @Override
    protected void onToolbarSwatchReady(int hexColor, int dominantHexColor) {
        if (hexColor != -1) {
            toolbarColor = hexColor;
            LinearLayout controller = (LinearLayout) findViewById(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.id.music_controls);
            if (controller != null) controller.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(dominantHexColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested covers the gap between bindService and onServiceConnected, when
        // serviceBound is still false, so the bind is not issued twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action together with PLAYER_TYPE 0 is the same extra the play button sends
            // in onClick.
            Intent audioIntent = new Intent(
                    "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter accepts the service's state, now-playing text, position, track and error
        // broadcasts, each with the default category.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // These actions are the broadcasts that the intents from loadPlaylist, expandPlaylist and
        // savePlaylist produce.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio230349_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio230349_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // bindRequested is reset together with serviceBound so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) savedInstanceState.putParcelable(
                "GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int SETTINGS_REQUEST = 50;
    /**
     * The ringtone kind and track index waiting on a permission or settings round trip; -1 in
     * either means nothing is pending, and every outcome path sets both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    int themeResId = -1;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; a non-null value means the progress dialog 3 is
     * up, and it is saved as a parcelable so the fetch can restart after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, kept so it can be cancelled from the progress dialog or onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    private View trackInfoView;
    /**
     * isNewErrorHtml compares this with a stream's uri; a live item whose uri equals it gets empty
     * info instead of a fetch. It is restored from the saved state.
     */
    volatile String lastBadHtml;

    /**
     * These three codes serve as request codes and also select the ringtone kind in
     * requestWriteAndSet and onRequestPermissionsResult.
     */
    private static final int LOCAL_RINGTONE_PERMISSION_REQUEST = 1;
    private static final int LOCAL_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int LOCAL_ALARM_PERMISSION_REQUEST = 3;

    // context menu groups of the track list
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context-menu entry carries its action in the group id and the track position in the
     * item id; onContextItemSelected reads both.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Keys in the named app preferences file from getAppPreferences, holding enum names written by
     * setRepeatMode and setPlaylistMode.
     */
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";

    /**
     * File name passed to the cache service's requestSave when it connects.
     */
    private static final String CACHE_FILENAME = "Audio230349_cache.dat";

    /**
     * These keys, together with SAVED_INSTANCE_LIST_INDEX_FIELD, live in the activity's own
     * preferences from getPreferences, not in the app preferences file.
     */
    private static final String PLAYER_STATE_FIELD = "playerState";
    private static final String CURRENT_TRACK_FIELD = "currentTrack";

    private int toolbarColor;
    private static final String SAVED_INSTANCE_LIST_INDEX_FIELD = "listIndex";
    private String statusText;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Consumed once, by onServiceConnected or refreshPlaylistView, whichever first runs with both
     * a playlist and the service.
     */
    private boolean pendingAutoStart;
    private boolean configChanging;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop if it is running.
     */
    private CacheSyncTask cacheTask;

    boolean showingTrackInfo;
    private Playlist playlist;
    private LoadTask pendingOperation;
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * True from the moment bindService is issued until onStop unbinds.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches: the first three decide whether the ringtone, notification and alarm
     * entries appear in the track context menu; shareEnabled does the same for the share entry,
     * and shareInMenu decides whether the options-menu share item is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;

    /**
     * Visibility that the blinker gives the current-time view on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread,
     * where dialogs and views may be changed.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Background pass over the playlist that brings the cache service's per-item records in line
     * with reality and with the player. It clears flags whose cached file cannot be confirmed,
     * starts prefetch for queued items, demotes stale PLAYING or STREAMING records and writes the
     * current item's live state. The result says whether rows need redrawing. The activity field
     * must be set before execute, and the loop checks isCancelled on each item so onStop can stop
     * it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio230349 activity;
        @Override
        protected Boolean doInBackground(Void ... params) {
            boolean refreshNeeded = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean prefetchEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, an empty placeholder item
                    // stands in for its current item in the comparisons below.
                    final boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String from = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.contains(from)) {
                                final CacheItem cItem = activity.cacheService.getItem(from);
                                // check the cache file hasn't been deleted
                                if (cItem.flagged) {
                                    boolean saved = false;
                                    if (cacheEnabled && activity.cacheService != null && from != null &&
                                            from.length() > 0) {
                                        final File file = new File(activity.cacheService.getFilePath(from));
                                        if (file.exists()) saved = true;
                                    }
                                    if (!saved) {
                                        activity.cacheService.setFlag(from, false);
                                        refreshNeeded = true;
                                    }
                                }
                                final CacheItem.CacheState state = cItem.state;
                                // Prefetch starts only for items still QUEUED, cacheable and not
                                // live; the two false arguments are the same ones the
                                // download-only menu entry passes.
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // check to start prefetch
                                    if (item.isCacheable()) {
                                        if (!item.type.isLive()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING for an item that is
                                    // not the service's current one is reset to STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, and paused gives
                            // PAUSED.
                            if (samePlaylist) {
                                if (isCurrentItem) {
                                    final CacheItem.CacheState state;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        continue;   // the current state is uncertain
                                    }
                                    activity.cacheService.setStatus(from, state);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the missing-file check runs, since there is
                    // no current item to compare against.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String from = item.uri;
                            if (activity.cacheService.contains(from)) {
                                final CacheItem cItem = activity.cacheService.getItem(from);
                                // check the cache file hasn't been deleted
                                if (cItem.flagged) {
                                    boolean saved = false;
                                    if (cacheEnabled && activity.cacheService != null && from != null &&
                                            from.length() > 0) {
                                        final File file = new File(activity.cacheService.getFilePath(from));
                                        if (file.exists()) saved = true;
                                    }
                                    if (!saved) {
                                        activity.cacheService.setFlag(from, false);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(refreshNeeded);
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Boolean refreshNeeded) {
            // A cancelled task leaves the list alone; otherwise one notifyDataSetChanged redraws
            // every row whose cache state may have changed.
            if (!isCancelled()) {
                if (refreshNeeded && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection for the audio service. Once it connects, the service's playlist and the local one
     * are brought together. A service with no playlist or an empty one receives the local list. A
     * service playing the same playlist hands back its own object, so both sides share the current
     * index and state. A service playing some other playlist is left as it is.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioService.
            audioService = (AudioService) ((ServiceBinder)rawBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A paused service makes the current time blink at once, without waiting for the next
            // state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null) {
                // Now that we are bound to the service check if there is a
                // current playlist. If so, then use it instead of the
                // playlist that we created locally.
                if (audioService != null) {
                    Playlist aPlaylist = audioService.getPlaylist();
                    if (aPlaylist == null || aPlaylist.size() == 0) {
                        // the audio service has no usable playlist, so use ours
                        audioService.setPlaylist(playlist);
                        // Whenever this activity hands over or adopts a playlist, startIndex
                        // is set to 0 and auto-play is turned off.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // if the two playlists are the same playlist use the active one
                        if (playlist.matches(aPlaylist)) {
                            // Adopting the service's object means later index changes made by
                            // either side are seen by both, and the adapter is switched to draw
                            // that object too.
                            playlist = aPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) adapter.setPlaylist(aPlaylist);
                        }
                    }
                    // Auto-start plays track 0 when the service is stopped or is paused on a
                    // different playlist; a service that is playing, or paused on this playlist,
                    // is left as it is.
                    if (pendingAutoStart) {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                            playTrack(0);
                        }
                        pendingAutoStart = false;
                    }
                }
            }

            // Indicator icons are redrawn here because the inactive colour and the modes may have
            // changed while the service was away.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder)rawBinder).serviceRef.get();
            cacheBound = true;
            // Each time the cache service connects, it is asked to save under this activity's
            // cache file name.
            cacheService.requestSave(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A lost cache connection also drops any pending load operation.
            pendingOperation = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. Code that stops it sets
     * the view to VISIBLE explicitly, because the blink may have ended on the invisible phase.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ?
                                View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Receiver for audio service broadcasts; every broadcast is ignored unless the service is
     * playing this screen's playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant, because valueOf
                // rejects anything else.
                String state = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                        0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets the seek bar and clock to the start, shows the new
                    // now-playing text and shows the pause button.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        // stop blinking the current time
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // initialize the seek bar
                        if (seekBar != null) seekBar.setProgress(0);
                        // Show the initial current time.
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                    {
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // being reset.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(
                                com.torlavo.kpopringtones.notificationskpopmobile.R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // clear any "now playing" text that was left over from playing a LiveStream
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(
                                                com.torlavo.kpopringtones.notificationskpopmobile.R.
                                                        string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlaybackUi reads duration and position and restarts the progress
                        // updater now that the service is playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        // stop blinking the current time
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        // start blinking the current time
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // updates the current item view on-screen
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates go to the seek bar and clock only while a seek bar is known;
                // TimeFormatter turns the same value into the time label.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. A non-empty text that arrives
                // while the service is stopped, when the title is not the placeholder, is replaced
                // by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(
                            com.torlavo.kpopringtones.notificationskpopmobile.R.
                                    string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        // clear any "now playing" text that was left over from playing a LiveStream
                        if (statusText != null && !statusText.equals(
                                getString(
                                        com.torlavo.kpopringtones.notificationskpopmobile.R.
                                                string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without a message
                // changes nothing.
                String error = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands newPlaylist to the service and carries over the service's position and playback state.
     * Callers assign playlist = newPlaylist first, so isEqualTo compares the service's list with
     * the new one itself. A different service list that does not match newPlaylist ends the method
     * without any change. For example, if the service index still names its current item, that
     * index is kept; otherwise the current item is searched in newPlaylist by item, then by uri,
     * and is set only if the result is a valid index.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null) {
                Playlist.prepare();
                if (!sPlaylist.isEqualTo(playlist)) {
                    if (!sPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // keep the item index of the service's playlist
                    int index = sPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // look for the service's current item within the new playlist
                        final AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service has a playlist, whether or not the index was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A null service playlist skips all matching and just hands over the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receiver for the playlist manager. LOADED and EXPANDED make the manager's current playlist
     * the local one, reapply saved modes, sync it to the service and redraw. NOT_LOADED falls back
     * to an expansion from resources. An expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean serviceUpdateNeeded = false;
                if (audioService != null) {
                    Playlist sPlaylist = audioService.getPlaylist();
                    // Worked out before playlist is replaced, so it compares the service's list
                    // with the old local one: a service with no list, or one playing this screen's
                    // list, gets the new one.
                    serviceUpdateNeeded = sPlaylist == null || sPlaylist.matches(playlist);
                }
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist aPlaylist = Audio230349_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    savePlaylist();     // save the updated playlist for the next start
                    if (serviceUpdateNeeded) {
                        // serviceUpdateNeeded can only be true when audioService was non-null
                        // above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // A paused service playing this list starts the blinking clock, as after a
                    // fresh connection.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, for example one too old for the requested maximum age, so
                // the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the LOADED case except the saving, which the manager is told to do
                // itself through SAVE_AFTER_EXPANDING in expandPlaylist.
                boolean serviceUpdateNeeded = false;
                if (audioService != null) {
                    Playlist sPlaylist = audioService.getPlaylist();
                    serviceUpdateNeeded = sPlaylist == null || sPlaylist.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist aPlaylist = Audio230349_PlaylistManager.getCurrentPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (serviceUpdateNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra key uses the plain PlaylistManager prefix, unlike the action
                // names, and must hold a PlaylistStatus constant name.
                final String statusString = intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for SetRingtoneService's result and error
     * broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static final int PROGRESS_UPDATE_INTERVAL = 1000; // 1 sec
    /**
     * Updates the seek bar and clock from the service's position and reposts itself through the
     * seek bar one interval later while the service is playing. The chain ends when playback
     * stops, the service goes away or onStop clears seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (Audio230349.this.seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Audio230349.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio230349.this.seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // only schedule another update if currently playing
                    if (audioService.isPlaying()) {
                        Audio230349.this.seekBar.postDelayed(progressUpdater,
                                PROGRESS_UPDATE_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, shuffling each
     * at most once, then redraws the icon and stores the mode name with a synchronous commit. A
     * non-empty toast text is shown as a message; null or empty stays silent, as used by the
     * options menu.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // don't shuffle the service playlist a second time if it's the one just shuffled
                if (playlist == null || !sPlaylist.hasSameOrder(playlist)) {
                    sPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showMessage(toast);
    }
    /**
     * SEQUENTIAL shows the shuffle drawable in the inactive colour. SHUFFLE keeps the current
     * drawable and tints it with the active colour. Any other mode falls back to the sequential
     * look and returns early.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffle = (ImageButton) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.
                        indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            com.torlavo.kpopringtones.notificationskpopmobile.R.
                                    drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            com.torlavo.kpopringtones.notificationskpopmobile.R.
                                    drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode goes to the service directly and to the local playlist, then to the icon and the
     * app preferences, where getSavedRepeatMode reads it on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showMessage(toast);
    }
    /**
     * OFF shows the plain repeat drawable in the inactive colour, ONE_TRACK the repeat-one
     * drawable and ALL_TRACKS the plain drawable. The final setColorFilter applies the active
     * colour to both of the last two, replacing the theme colour set just before it.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeat = (ImageView) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            com.torlavo.kpopringtones.notificationskpopmobile.R.
                                    drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            com.torlavo.kpopringtones.notificationskpopmobile.R.
                                    drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            com.torlavo.kpopringtones.notificationskpopmobile.R.
                                    drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(
                            this,
                            com.torlavo.kpopringtones.notificationskpopmobile.R.
                                    attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            com.torlavo.kpopringtones.notificationskpopmobile.R.
                                    drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts track which. The local current index is set first, then the row item is read from the
     * adapter, which must be a PlaylistAdapter. The service receives this playlist and a play
     * intent carrying TRACK_INDEX. With no adapter item or no service nothing is played, though
     * the index has already moved.
     */
    private void playTrack(int which) {
        if (playlist != null) playlist.setCurrentIndex(which);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(which) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", which);
                startService(intent);
                // clear current state text so we don't see last track title
                titleView = null;
                // If the connection was lost, the play intent is also used to bind again, and
                // onServiceConnected will refresh the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Re-reads the seek bar from the layout each time, then syncs it with the service. The bar is
     * enabled only while the service plays this playlist. When prepared, max becomes the duration
     * and progress the position, and a duration or position of -1 shows 0:00. A progress chain is
     * posted while playing. A fresh change listener is installed on each call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Show the name of the track from the Now Playing Text, if
                    // we haven't already set it:
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String time;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        time = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    seekPosition = audioService.getDuration();
                    time = seekPosition != -1 ?
                            TimeFormatter.format(seekPosition) : "0:00";
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) audioService.seekTo(p);
                            setCurrentTime(TimeFormatter.format(p));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
    @Override
    public void onItemClick(final int index) {
        if (index < 0) return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * The pause button shows only when the caller reports playing and the service is playing this
     * screen's playlist; for example, playback of another list leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null) playButton = (ImageButton) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.play);
        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText mirrors the title so it can be saved with the instance state and compared with
     * the no_track placeholder by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.id.track_title);
        }
        if (titleView != null) titleView.setText(title);
    }
    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }
    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * True only when the service is connected, a local playlist exists and the service's playlist
     * matches it; most service-driven UI updates check this first.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    /**
     * A null html is never new; otherwise any value different from lastBadHtml counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }
    /**
     * One Toast is reused, its text replaced before each show; null or empty messages are dropped.
     */
    private void showMessage(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
     * built, progressPending is set instead and onCreateOptionsMenu replays the call.
     */
    private void updateRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // the refresh item isn't known yet; start once the menu is created
            pending = true;
        }
        progressPending = pending;
    }
    /**
     * Collapses the refresh item if it exists; progressPending is cleared either way so a later
     * menu creation does not restart the progress.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Asks the playlist manager to build the playlist again from the four resource arrays. The
     * manager is first seeded with a playlist built from the expander's settings alone, so the id,
     * source, modes and class name travel with the result. Saving to the shared file name is
     * requested after expansion. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the
     * refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent plManIntent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio230349_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // indicate the appropriate playlist file, because it will need to be saved
        expander.id = "Audio230349/playlist_712534_617121_230349";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = this.getClass().getName();
        Audio230349_PlaylistManager.setCurrentPlaylist(expander.build());
        plManIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
                com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230349_track_files);
        plManIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
                com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230349_track_titles);
        plManIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230349_track_descriptions);
        plManIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.torlavo.kpopringtones.notificationskpopmobile.R.array.Audio230349_track_types);
        plManIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230349" + "_playlist.json");
        plManIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plManIntent);
        updateRefreshAction();
    }
    /**
     * Asks the manager to read the saved playlist file if it is no older than maxAgeMilliSecs; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMilliSecs) {
        Intent plManIntent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.action.LOAD",
                null, this, Audio230349_PlaylistManager.class);
        plManIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230349" + "_playlist.json");
        plManIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(plManIntent);
    }
    private void savePlaylist() {
        Intent plManIntent = new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230349.PlaylistManager.action.SAVE", null,
                this, Audio230349_PlaylistManager.class);
        plManIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
                "Audio230349" + "_playlist.json");
        // The manager takes the playlist to save from its static current-playlist slot, so the
        // slot must be filled before the intent is sent.
        Audio230349_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plManIntent);
    }

    /**
     * Shows the track-info dialog for item using info. The loader and pending item are cleared at
     * once, so cancelling or onDestroy no longer affects a finished fetch. The UI work is posted
     * to the main thread. A null info, or one identical by reference to TrackInfo2.empty(), shows
     * just the item title. Otherwise the song title goes below the item title after a blank line,
     * for example "Radio", blank line, "Song", and five status lines follow.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            if (info == null || (info == TrackInfo2.empty())) {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            } else {
                                String EOL = System.getProperty("line.separator");
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title +
                                            EOL + EOL + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                StringBuilder sb = new StringBuilder();
                                // A non-zero status picks the online text; each following line is
                                // a formatted string resource filled from the info's listener
                                // counts and bitrate.
                                sb.append(getString(info.status != 0 ?
                                        com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_status_online :
                                        com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_status_offline));
                                sb.append(EOL).append(getString(
                                        com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners));
                                sb.append(EOL).append(getString(
                                        com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_peak_listeners,
                                        info.peakListeners));
                                sb.append(EOL).append(getString(
                                        com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_max_listeners,
                                        info.maxListeners));
                                sb.append(EOL).append(getString(
                                        com.torlavo.kpopringtones.notificationskpopmobile.R.string.metadata_bitrate,
                                        info.bitrate));
                                trackInfoShoutcast = sb.toString();
                            }
                            // Stream info has no artist, album or year, so those sections are
                            // hidden when dialog 2 is prepared.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewErrorHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Attaches the adapter on first use and later only swaps its playlist. The list is scrolled to
     * the row stored by savePlaybackState, or row 0 by default. A pending auto-start is then
     * consumed with the same rule as in onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    com.torlavo.kpopringtones.notificationskpopmobile.R.layout.audio_list_row_audio230349));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int SCROLL_POSITION_DEFAULT = 0;
            int scrollPos = prefs.getInt(SAVED_INSTANCE_LIST_INDEX_FIELD, SCROLL_POSITION_DEFAULT);
            if (layoutManager != null) layoutManager.scrollToPosition(scrollPos);
        }
        if (pendingAutoStart && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
            pendingAutoStart = false;
        }
    }
    /**
     * Named preferences file for shuffle and repeat modes, separate from the activity-private
     * preferences that hold the scroll row and playback state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Reads the stored repeat mode, or OFF when the key is absent. valueOf never returns null, so
     * the fallbacks below run only when no preferences object was returned; a stored name that is
     * not a constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String stringValue = prefs.getString(REPEAT_MODE_PREFERENCE, 
                    Playlist.RepeatMode.OFF.name()
            );
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
        }
        if (repeatMode == null) {	//didn't find one in the SharedPreferences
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
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default when no shuffle mode has
     * been stored.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String stringValue = prefs.getString(PLAYLIST_MODE_PREFERENCE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
        }
        if (shuffleMode == null) {	//didn't find one in the SharedPreferences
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
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's playback state name and current index; without a layout manager nothing is
     * written.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int FIRST = 0;
            int i = index != -1 ? index : FIRST;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_INSTANCE_LIST_INDEX_FIELD, i);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_FIELD, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_FIELD, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemPos) {
        if (playlist == null || !playlist.isValidIndex(itemPos)) return;
        final AudioItem item = playlist.getItem(itemPos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, itemPos, 0,
                    com.torlavo.kpopringtones.notificationskpopmobile.R.string.
                            audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.
                            string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, itemPos, 0,
                    com.torlavo.kpopringtones.notificationskpopmobile.R.
                            string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, itemPos, 0,
                    com.torlavo.kpopringtones.notificationskpopmobile.R.
                            string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, itemPos, 0,
                    com.torlavo.kpopringtones.notificationskpopmobile.R.
                            string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, itemPos, 0,
                    com.torlavo.kpopringtones.notificationskpopmobile.R.
                            string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == com.torlavo.kpopringtones.notificationskpopmobile.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.torlavo.kpopringtones.notificationskpopmobile.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == com.torlavo.kpopringtones.notificationskpopmobile.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == com.torlavo.kpopringtones.notificationskpopmobile.R.id.prev) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                        com.torlavo.kpopringtones.notificationskpopmobile.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == com.torlavo.kpopringtones.notificationskpopmobile.R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this,
                        com.torlavo.kpopringtones.notificationskpopmobile.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_shuffle) {
            // The toggle is decided from the stored mode, not from the playlist object, so it
            // works even before a playlist exists.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.torlavo.kpopringtones.notificationskpopmobile.R.id.indicator_repeat) {
            switch (getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem aItem = playlist.getItem(index);
                if (aItem != null) {
                    boolean isStream = aItem.type.isLive();
                    // onPrepareDialog for dialog 3 reads trackInfoItem, so it must be set before
                    // showDialog.
                    trackInfoItem = aItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case MENU_GROUP_RINGTONE:
            {
                if (ringtoneEnabled) {
                    // Without permission to write system settings, the user is sent to the
                    // settings screen first, and onActivityResult resumes the request; otherwise
                    // the storage permission is checked next.
                    if (!canWriteSettings()) {
                        requestWriteSettings(LOCAL_RINGTONE_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteAndSet(LOCAL_RINGTONE_PERMISSION_REQUEST, index);
                    }
                }
                return true;
            }
            case MENU_GROUP_NOTIFICATION:
            {
                if (notificationEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(LOCAL_NOTIFICATION_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteAndSet(LOCAL_NOTIFICATION_PERMISSION_REQUEST, index);
                    }
                }
                return true;
            }
            case MENU_GROUP_ALARM:
            {
                if (alarmEnabled) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(LOCAL_ALARM_PERMISSION_REQUEST, index);
                    } else {
                        requestWriteAndSet(LOCAL_ALARM_PERMISSION_REQUEST, index);
                    }
                }
                return true;
            }
            case MENU_GROUP_SHARE:
            {
                if (shareEnabled) {
                    Intent intent = null;
                    String message = null;
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            // buildShareText wraps the title in the listening_to string; only if
                            // that yields nothing does the text fall back to the app label from
                            // AppColors.
                            message = buildShareText(currentItem);
                            if (message.length() == 0) {
                                message = getString(
                                        com.torlavo.kpopringtones.notificationskpopmobile.R.
                                                string.listening_to,
                                        com.torlavo.kpopringtones.notificationskpopmobile.AppColors.
                                                getLabel(this, themeResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.
                                            string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                com.torlavo.kpopringtones.notificationskpopmobile.R.
                                        string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Downloads the row with autoplay, either directly through the connected cache service
            // or, when it is not connected, through a DOWNLOAD intent that starts it; live and
            // non-cacheable items are skipped.
            case 11:    // download and play
            {
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(index);
                    if (aItem != null && aItem.isCacheable() && !aItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(aItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", aItem.uri);
                            downloadIntent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            // Same as the download-and-play case but with autoplay false in both paths.
            case 12:    // download only
            {
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(index);
                    if (aItem != null && aItem.isCacheable() && !aItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(aItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", aItem.uri);
                            downloadIntent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            case 13:    // cancel download
            {
                if (playlist != null && cacheService != null) {
                    AudioItem aItem = playlist.getItem(index);
                    if (aItem != null) cacheService.cancelDownload(aItem.uri);
                }
                return true;
            }
            case 14:
            case 15:    // play
            {
                playTrack(index);
                break;
            }
            case 16:    // pause
            {
                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing.
                if (audioService != null && playlist != null &&
                        isPlaylistActive() && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            }
            case 17:    // stop
            {
                if (audioService != null && playlist != null &&
                        isPlaylistActive() && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
            case 18:    // rewind to the start
            {
                // Rewinding resets the cached item's version to 0. The service also seeks to 0
                // when the row is the one playing, and the rows are redrawn if anything changed.
                if (audioService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (isPlaylistActive() && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemVersion(playlist.getUri(index), 0);
                        }
                        refreshNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setItemVersion(playlist.getUri(index), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Deletes the row's cached file through the connected cache service, or through a
            // DELETE intent when the cache service is not connected.
            case 19:    // delete the cached file
            {
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(index);
                    if (aItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(aItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                    aItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item); 
        }

        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(getString(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.
                                string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(
                     new DialogInterface.OnCancelListener() {
                         @Override
                         public void onCancel(DialogInterface dialog) {
                             if (trackInfoLoader != null){
                                 trackInfoLoader.cancel(true);
                                 trackInfoLoader = null;
                                 trackInfoItem = null;
                                 removeDialog(3);
                             }
                         }
                    }
                );
                dlg = prog;
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
            }
        }
        return dlg;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
            case 2: {
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView textView;
                View textLine;
                View heading;
                textView = (TextView) trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(com.torlavo.kpopringtones.notificationskpopmobile.R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.artist_heading);
                textLine = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.album_heading);
                textLine = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.year_heading);
                textLine = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.shoutcast_heading);
                textLine = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.description_heading);
                textLine = trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a posted runnable, after the dialog has
                        // laid out its content, so the scroll view has a height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                com.torlavo.kpopringtones.notificationskpopmobile.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textLine != null) {
                        textLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live items fetch stream metadata from their uri, but only when that uri
                    // differs from lastBadHtml; otherwise empty info is shown right away.
                    boolean streaming = item.type.isLive();
                    if (streaming) {
                        String html = item.uri;
                        boolean newHtml = isNewErrorHtml(html);
                        if (newHtml) {
                            trackInfoItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamMetadataTask task = new StreamMetadataTask(listener);
                            trackInfoLoader = task;
                            task.execute(html);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // Non-live items are read from an asset or a file; the listener below
                        // records the result and swaps the progress dialog for dialog 2.
                        trackInfoItem = item;
                        // register a listener to display the track information once it has been obtained
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 result) {
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                // The dialog changes are posted to mainHandler so they run on the
                                // main thread whatever thread delivers the result.
                                if (mainHandler != null) mainHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);

                                                // Empty info counts as no info.
                                                if (result != null && result != TrackInfo2.empty()) {
                                                    trackInfoTitle = result.title;
                                                    trackInfoAlbum = result.album;
                                                    trackInfoArtist = result.artist;
                                                    trackInfoYear = result.year;
                                                    trackInfoShoutcast = "";    // Shoutcast stations only!
                                                    trackInfoDescription = item.description;
                                                } else {
                                                    trackInfoTitle = item.title;
                                                    trackInfoShoutcast = "";    // Shoutcast stations only!
                                                    trackInfoArtist = "";
                                                    trackInfoAlbum = "";
                                                    trackInfoYear = "";
                                                    trackInfoDescription = item.description;
                                                }

                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                // Removing dialog 2 before showing it forces
                                                // onCreateDialog to inflate a fresh view instead of
                                                // reusing the old one.
                                                removeDialog(2);
                                                showDialog(2);
                                            }
                                        }
                                );
                            }
                        };
                        boolean fromAsset = item.isAsset();
                        if (fromAsset) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoLoader = assetTask;
                            try {
                                String path;
                                path = item.uri;
                                // Asset paths are relative to the playlist folder when it has one;
                                // for example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + '/' + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    showTrackInfo(item, null);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            trackInfoLoader = fileTask;
                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item to fetch, so the progress dialog is removed; the removal is posted
                    // rather than done while this dialog is being prepared.
                    if (mainHandler != null) {
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                }
                        );
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                com.torlavo.kpopringtones.notificationskpopmobile.R.
                        menu.audio_list_options_menu, menu
        );
        if (shareInMenu) {
            MenuItem shareAction = menu.findItem(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(com.torlavo.kpopringtones.notificationskpopmobile.R.
                            drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.id.refresh);
            if (progressPending) updateRefreshAction();   // the refresh item wasn't known before
        } else {
            refreshItem = null;
            menu.removeItem(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subItem;
        SubMenu subMenu;
        subItem = menu.findItem(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode);
        if (subItem != null) {
            subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode_off
                        : com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode_on;
                subItem = subMenu.findItem(subMenuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        subItem = menu.findItem(
                com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode);
        if (subItem != null) {
            subMenu = subItem.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId =
                        com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_off;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        subMenuItemId = com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(subMenuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int item_id = item.getItemId();
        boolean subMenuResult = false;
        switch (item_id) {
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.goto_current_track:
            {
                Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.
                        string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                subMenuResult = true;
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                subMenuResult = true;
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.
                            RepeatMode.ALL_TRACKS, null);
                } else {
                    subMenuResult = true;
                }
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.
                            RepeatMode.OFF, null);
                } else {
                    subMenuResult = true;
                }
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.
                            RepeatMode.ONE_TRACK, null);
                } else {
                    subMenuResult = true;
                }
                break;
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.stop:
            {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case com.torlavo.kpopringtones.notificationskpopmobile.R.id.share:
            {
                Intent intent = null;
                String track = "";
                // With a prepared service, the text is "listening to" plus its now-playing text
                // (unless that is the placeholder), followed by the current item's uri when it has
                // one; otherwise the local current item is used, and finally the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(this.getString(com.torlavo.kpopringtones.notificationskpopmobile.R.
                                    string.no_track))) {
                        track = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.
                                string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = buildShareText(playlist.getCurrentItem());
                }
                if (track.length() == 0) {
                    track = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.
                            string.listening_to,
                            com.torlavo.kpopringtones.notificationskpopmobile.AppColors.
                                    getLabel(this, themeResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // Add data to the intent, the receiving app will decide what to do with it.
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                break;
            }
            default:
                subMenuResult = true;
                break;
        }
        if (!subMenuResult)	{
            // the operation has been handled here
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Both buttons share the click listener, which tells them apart by the button constant; back
     * or outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                           DialogInterface.OnClickListener determinateListener,
                           DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, determinateListener)
                .setNegativeButton(android.R.string.cancel, determinateListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * A missing telephony manager counts as having telephony; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager teleMan = (TelephonyManager) getSystemService(Context.
                TELEPHONY_SERVICE);
        return teleMan == null || teleMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Before Android 6.0 (API level 23) writing system settings needs no runtime grant, so this is
     * true there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }
    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with SETTINGS_REQUEST, and onActivityResult picks the request up again. Any
     * other button or a cancel clears the pending values.
     */
    private void requestWriteSettings(int whichRequest, int index) {
        pendingRingtoneType = whichRequest;
        pendingTrackIndex = index;
        showConfirmDialog(getString(com.torlavo.kpopringtones.notificationskpopmobile.R.
                        string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                startActivityForResult(intent, SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }
    /**
     * Needs WRITE_EXTERNAL_STORAGE before starting the ringtone service. When it is missing, a
     * rationale dialog is shown if the platform asks for one, else the permission is requested
     * directly. The request code is the ringtone kind, so onRequestPermissionsResult knows which
     * sound to set. When it is granted, the pending kind is dispatched to startSetRingtone and
     * both pending values are cleared.
     */
    private void requestWriteAndSet(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.torlavo.kpopringtones.notificationskpopmobile.R.
                                string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is read when OK is pressed, so it
                                        // still names the kind stored above unless another request
                                        // replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio230349.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                return;
            }
        }

        // have necessary permissions
        switch (pendingRingtoneType) {
            case LOCAL_RINGTONE_PERMISSION_REQUEST:
            {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case LOCAL_NOTIFICATION_PERMISSION_REQUEST:
            {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case LOCAL_ALARM_PERMISSION_REQUEST:
            {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case LOCAL_RINGTONE_PERMISSION_REQUEST:
            {
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case LOCAL_NOTIFICATION_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case LOCAL_ALARM_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        if (SETTINGS_REQUEST == requestCode) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 &&
                        pendingTrackIndex != -1) {
                    requestWriteAndSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Builds share text inside the listening_to string. A titled item adds any album, artist and
     * year in brackets, then its uri when it has a URL; for example title "Song", album "Alb" and
     * artist "Art" give "Song (Alb, Art)". An untitled item uses its uri alone, and a null item
     * gives an empty title.
     */
    private String buildShareText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                title = "";
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            } else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbumInfo = (album != null && album.length() > 0);
                final boolean hasArtistInfo = (artist != null && artist.length() > 0);
                final boolean hasYearInfo = (year != null && year.length() > 0);
                if (hasAlbumInfo || hasArtistInfo || hasYearInfo) {
                    title += " (";
                    if (hasAlbumInfo) {
                        title += album;
                        if (hasArtistInfo) {
                            title += ", " + artist;
                        }
                        if (hasYearInfo) {
                            title += ", " + year;
                        }
                    } else if (hasArtistInfo) {
                        title += artist;
                        if (hasYearInfo) {
                            title += ", " + year;
                        }
                    } else if (hasYearInfo) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        final String listeningToText = getString(com.torlavo.kpopringtones.notificationskpopmobile.R.
                string.listening_to, title);
        return listeningToText;
    }

    /**
     * Starts SetRingtoneService for the row with the item, the playlist folder and the
     * RingtoneManager type. It refuses, with a toast, when external storage is not mounted, there
     * is no playlist, the index is invalid, the item is a live stream, or a ringtone is requested
     * on a device without telephony.
     */
    private void startSetRingtone(int index, int type) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                        playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(
                                com.torlavo.kpopringtones.notificationskpopmobile.R.
                                        string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.
                                string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.
                            string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.torlavo.kpopringtones.notificationskpopmobile.R.
                        string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    com.torlavo.kpopringtones.notificationskpopmobile.R.
                            string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = com.torlavo.kpopringtones.notificationskpopmobile.R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = com.torlavo.kpopringtones.notificationskpopmobile.R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                stringId = com.torlavo.kpopringtones.notificationskpopmobile.R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type); 
        }
        return  getString(stringId);
    }
}
