/*
 * Drives a screen that lists the tracks of one playlist in a RecyclerView and controls playback
 * through a bound AudioService, with a bound AudioCacheService tracking downloaded copies of each
 * track. The playlist is either built directly from resource arrays in onCreate or requested from
 * Audio230350_PlaylistManager, which answers through broadcasts that PlaylistManagerReceiver turns
 * into a new playlist, a refreshed list and a synced service. onStart binds both services and
 * registers three receivers, and onStop undoes all of it and saves the playlist when it is
 * expandable. Shuffle and repeat modes live in a shared preferences file, so the activity list,
 * the service list and the indicators are all set from those stored values. Context menu entries
 * set a track as ringtone, notification or alarm sound through SetRingtoneService after a
 * write-settings and storage permission chain, or open a track info dialog filled by a background
 * metadata task.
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
 * Serves as its own click listener for the control buttons and as the item-click and context-menu
 * listener of PlaylistAdapter, which is why refreshList passes this three times when it creates
 * the adapter.
 */
public class Audio230350
    extends
        AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Dialog ids handed to showDialog and removeDialog; onCreateDialog builds the dialog for each
     * id and onPrepareDialog fills it in or starts the fetch behind it.
     */
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    protected static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Action on the intent that onStart uses to bind AudioService; playback itself is started by
     * intents built from the service's own getPlayAction.
     */
    protected static final String START_PLAYBACK_ACTION =
        "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START";
    protected static final String PLAYER_TYPE_KEY = "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE";

    /**
     * Context menu group ids; onCreateContextMenu adds each entry under one of these groups with
     * the playlist index as item id, and onContextItemSelected switches on the group to pick the
     * action and reads the index back from the item id.
     */
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;

    /**
     * One checker shared by every instance, asked by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio230350_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean firstRun = true;

    /**
     * Background colour reported by onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTitle, kept even when the title view is missing; it is saved across
     * recreation and compared against the no_track string before the title is blanked.
     */
    private String statusText;

    /**
     * Service reference taken from the binder in playbackConnection and dropped in onDestroy;
     * nearly every caller null-checks it because clicks and broadcasts can arrive before the
     * connection completes.
     */
    private AudioService audioService;

    /**
     * Set by cacheConnection and cleared in onStop, so onStart binds AudioCacheService again only
     * when no binding is active.
     */
    private boolean cacheBound;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * rows and onSaveInstanceState reads its scroll position.
     */
    private View infoView;

    /**
     * -1 means no colour chosen yet; onCreate replaces it with the app default, and the share text
     * uses it to pick a label when no track text exists.
     */
    int themeColor = -1;
    /**
     * Vertical scroll offset of the description in the track info dialog; showTrackInfo resets it
     * to 0 for a new track, and onSaveInstanceState records it so a recreated dialog scrolls back
     * to the same place.
     */
    int scrollY;
    /**
     * These track info strings are filled by setTrackInfo or restored in onCreate, and
     * onPrepareDialog shows each optional row only when its string is non-empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; it is non-null from the context menu choice until the
     * fetch ends or is cancelled, and it is saved as a parcelable so a recreated activity treats
     * the fetch as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * Background task fetching track info; listeners compare against this field so a result from a
     * cancelled or replaced task is ignored.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned nothing; a repeated request for it
     * shows empty info at once instead of fetching again. Volatile makes a write from one thread
     * visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources need expanding; it decides
     * whether the playlist goes through the manager service, is saved on stop and is reloaded on
     * restart.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start (no saved state); whichever of onServiceConnected or refreshList
     * first sees both the playlist and the service starts track 0 when needed and clears it, so
     * the autostart happens at most once.
     */
    private boolean pendingSync;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu; it is only set when the playlist is
     * expandable, because refreshing means expanding again.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; OK or cancel clears it, and it is saved so the
     * dialog content is refilled after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a ringtone request
     * waiting on a permission answer; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Runs a ringtone request once the storage permission is known: stores the request as pending,
     * asks for WRITE_EXTERNAL_STORAGE if it is missing (with an explanation dialog when the
     * platform says one is due), and otherwise starts it at once. Example: request code 2 with
     * index 4 and the permission held calls startSetRingtone(4, TYPE_NOTIFICATION).
     */
    private void setRingtoneWithPermission(
            final int requestCode,
            final int itemIndex) {

        // Stored before any dialog or request so the dialog listener, onRequestPermissionsResult
        // and onActivityResult can pick up the same request later.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True after the user has declined before; an explanation dialog is shown first and
            // the system prompt only follows the OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message =
                    getString(
                        R.string.file_save_permission_request);

                DialogInterface.OnClickListener positiveListener =
                    new DialogInterface.OnClickListener() {

                        // The same listener is attached to both buttons by showConfirmDialog, so
                        // it tells them apart by which; OK asks for the permission and any other
                        // button drops the pending request.
                        public final void onClick(
                                DialogInterface dialogInterface,
                                int which) {

                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Uses the stored pendingRequestCode, which equals the
                                    // requestCode argument, so onRequestPermissionsResult can map
                                    // the answer back to a ringtone type.
                                    ActivityCompat.requestPermissions(
                                        Audio230350.this,
                                        new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;

                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {

                        // Back or an outside tap cancels the dialog without a button click, so the
                        // pending request is dropped here as well.
                        public final void onCancel(
                                DialogInterface dialogInterface) {

                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    };

                showConfirmDialog(
                        message,
                        positiveListener,
                        cancelListener);
            } else {
                // No explanation due: ask directly; the answer arrives in
                // onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: map the request code to a RingtoneManager type; codes
            // outside 1 to 3 do nothing.
            switch (requestCode) {
                case 1:
                    startSetRingtone(
                            itemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(
                            itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(
                            itemIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request has been handed on, so nothing is left pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio230350_PlaylistManager to load the saved JSON playlist, passing maxAgeMillisecs on
     * to it; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
            new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.action.LOAD",
                null,
                this,
                Audio230350_PlaylistManager.class);

        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230350_playlist.json");

        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Turns a track and its optional metadata into the strings the info dialog shows; artist,
     * album and year are always emptied here, so only title, stream details and description can
     * appear for a freshly fetched track.
     */
    private void setTrackInfo(
            AudioItem track,
            TrackInfo2 trackInfo) {

        String shoutcastText;

        // The metadata is compared by identity with what TrackInfo2.empty() returns, so that
        // placeholder takes the same path as null and yields only the track's own title and no
        // stream details.
        if (trackInfo != null
                && trackInfo != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            // A non-empty song title goes under the track title after a blank line; for example
            // title "Radio" with song "Tune" becomes "Radio", two line separators, then "Tune".
            if (trackInfo.getSongTitle().length() > 0)
                trackTitle =
                    track.title
                        + lineSeparator
                        + lineSeparator
                        + trackInfo.getSongTitle();
            else
                trackTitle = track.title;

            // Stream details are one block of lines: online or offline by whether status is
            // non-zero, then current and unique listeners, peak listeners, max listeners and
            // bitrate, each from a formatted string resource.
            shoutcastText =
                getString(
                    trackInfo.status != 0
                        ? R.string.metadata_status_online
                        : R.string.metadata_status_offline)
                + lineSeparator
                + getString(
                    R.string.metadata_current_listeners,
                    trackInfo.currentListeners,
                    trackInfo.uniqueListeners)
                + lineSeparator
                + getString(
                    R.string.metadata_peak_listeners,
                    trackInfo.peakListeners)
                + lineSeparator
                + getString(
                    R.string.metadata_max_listeners,
                    trackInfo.maxListeners)
                + lineSeparator
                + getString(
                    R.string.metadata_bitrate,
                    trackInfo.bitrate);
        } else {
            trackTitle = track.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = track.description;
    }

    /**
     * Finishes a successful fetch: clears the task state, then on the handler removes the progress
     * dialog, fills the info strings and shows the info dialog with its scroll reset to the top.
     */
    void showTrackInfo(
            final AudioItem track,
            final TrackInfo2 trackInfo){

        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Posting runs the dialog calls through the handler created with the activity, since
            // this can be reached from a task listener rather than from an event handler.
            handler.post(
                new Runnable() {

                    public final void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                        setTrackInfo(track, trackInfo);

                        scrollY = 0;
                        showingTrackInfo = true;

                        showDialog(TRACK_INFO_DIALOG_ID);

                        differsFromLastBad(track.uri);
                    }
                });
        }
    }


    /**
     * The id argument is the playlist index of the pressed row; every entry is added with that
     * index as its item id so onContextItemSelected knows which track was chosen, and nothing is
     * added for an index the playlist rejects.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int id) {
        Playlist targetPlaylist = playlist;

        if (targetPlaylist != null
                && targetPlaylist.isValidIndex(id)){
            // A null item still gets the generic header and the sound entries, but no track info
            // entry.
            AudioItem item = targetPlaylist.getItem(id);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(
                    TRACK_INFO_GROUP_ID,
                    id,
                    0,
                    R.string.audio_context_menu_track_info
                );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with a phone radio as well as ringtoneAllowed,
            // matching the check startSetRingtone makes again later.
            if (ringtoneAllowed && isCellular()) {
                menu.add(
                    RINGTONE_GROUP_ID,
                    id,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }

            if (notificationAllowed) {
                menu.add(
                    NOTIFICATION_SOUND_GROUP_ID,
                    id,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }

            if (alarmAllowed) {
                menu.add(
                    ALARM_SOUND_GROUP_ID,
                    id,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }

            // shareAllowed starts false, so the share entry only appears when that field is
            // changed.
            if (shareAllowed) {
                menu.add(
                    SHARE_GROUP_ID,
                    id,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * screen; that screen returns no useful result code, so canWriteSettings is checked again
     * directly.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access now granted, the remembered request continues to the storage
                // permission step; if write access is still missing the pending request is
                // dropped.
                if (pendingRequestCode != -1
                        && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // Every result, including 50, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows an OK/Cancel dialog; the one click listener serves both buttons and must switch on the
     * button id, and the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog alertDialog =
            builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Shuffle is shown by colour: SHUFFLE only recolours the current drawable with activeColor,
     * while SEQUENTIAL and any other mode reset the icon and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().
                            getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                case SHUFFLE:

                    shuffleButton.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().
                                    getDrawable(
                                            R.drawable.ic_shuffle_black_24dp));

                    shuffleButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity list, the service list and the indicator, stores it
     * in preferences, and toasts modeChangedMsg when it is non-empty.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode newMode,
            String modeChangedMsg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            // Only SHUFFLE reorders; switching back to SEQUENTIAL only changes the mode field and
            // leaves the current order as it is.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        AudioService targetService =
                audioService;

        if (targetService != null) {
            Playlist servicePlaylist =
                    targetService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = newMode;

                boolean shouldShuffle = true;

                // When hasSameOrder reports that the service list already has the activity list's
                // order, for example when both fields hold the same list that was just shuffled
                // above, it is not shuffled a second time, so both lists keep one order.
                if (playlist != null
                        && servicePlaylist.hasSameOrder(playlist))
                    shouldShuffle = false;

                if (newMode == Playlist.ShuffleMode.SHUFFLE
                        && shouldShuffle)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        // Stored under PLAYLIST_MODE in the shared file; getShuffleMode reads it back and the
        // stored value wins over what any playlist object holds.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();

            if (editor != null) {
                editor.putString(
                        PLAYLIST_MODE_NAME,
                        newMode.name());

                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new mode.
                editor.commit();
            }
        }

        if (modeChangedMsg != null
                && modeChangedMsg.length() > 0)
            showToast(modeChangedMsg);
    }

    /**
     * ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in colour, active against inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                        getResources().
                            getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                        getResources().
                            getDrawable(
                                    R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    repeatButton.setColorFilter(
                            activeColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                case OFF:
                    repeatButton.setImageDrawable(
                        getResources().
                            getDrawable(
                                    R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().
                                    getDrawable(
                                            R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the activity list and the indicator,
     * stores it under REPEAT_MODE and toasts the message when it is non-empty; the options menu
     * passes null so no toast appears there.
     */
    private void setRepeatMode(
            Playlist.RepeatMode newMode,
            String modeChangedMsg) {
        AudioService targetService =
                audioService;

        if (targetService != null)
            targetService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();

            if (editor != null) {
                editor.putString(
                        REPEAT_MODE_NAME,
                        newMode.name());

                editor.commit();
            }
        }

        if (modeChangedMsg != null
                && modeChangedMsg.length() > 0)
            showToast(modeChangedMsg);
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is true and the service is
     * playing this activity's playlist, play otherwise; both buttons are looked up lazily because
     * onCreate may run before the controls are inflated.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist =
                playing && isPlayingPlaylist();

        if (playButton == null)
            playButton =
                    (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }



    /**
     * Which sound entries the context menu offers; onContextItemSelected checks the same flags
     * again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;

    /**
     * A single Toast created on first use and reused by showToast, so each new message replaces
     * the text of that one toast.
     */
    private Toast toast = null;

    /**
     * Starting colours for the controls until applyColors replaces them from the toolbar theme or
     * the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;


    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect; bindRequested
     * covers the gap after bindService before the connection arrives, so onStart and playTrack do
     * not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * False by default, so onCreateOptionsMenu removes the share action.
     */
    private boolean showShareAction = false;

    /**
     * Reads the repeat mode from preferences, defaulting to OFF when nothing is stored; valueOf
     * throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            result =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString(
                                    REPEAT_MODE_NAME,
                                    Playlist.RepeatMode.OFF.name()));

        // Reached only when getPrefs returned null; then the activity list, then the service, then
        // OFF decide the mode.
        if (result == null) {
            if (playlist != null)
                return playlist.repeatMode;

            AudioService targetService =
                    audioService;

            if (targetService != null)
                return targetService.getRepeatMode();

            result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL and falling back
     * to the list, then the service, only when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            result =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    PLAYLIST_MODE_NAME,
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (result == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            AudioService targetService =
                    audioService;

            if (targetService != null)
                return targetService.getShuffleMode();

            result =
                    Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Final checks before SetRingtoneService gets the job, each failure giving its own toast:
     * external storage mounted, a playlist present, a valid index, a non-live item, and a phone
     * radio when the type is ringtone. Example: a live stream asked for as alarm shows
     * unable_to_set_live_stream with the alarm sound name.
     */
    private void startSetRingtone(int index, int type) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            Playlist targetPlaylist = playlist;

            if (targetPlaylist != null) {
                AudioItem item = null;

                if (targetPlaylist.isValidIndex(index))
                    item = targetPlaylist.getItem(index);

                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        typeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellular()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder (so it can find asset
                        // tracks) and the RingtoneManager type; its answer is broadcast as
                        // RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);

                        intent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER",
                                targetPlaylist.folder);
                        intent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                                R.string.unable_to_set_no_external_storage,
                                typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Preference keys in the shared file from getPrefs; the values are enum names, so renaming an
     * enum constant makes valueOf fail on values stored earlier.
     */
    private static final String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_NAME = "REPEAT_MODE";

    /**
     * Empty or null text is ignored; otherwise the one shared toast gets the new text and is
     * shown.
     */
    private void showToast(String text) {
        if (text != null
                && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null){
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks activeColor and inactiveColor and paints the controls with them; textColor -1 means
     * derive the active colour from the toolbar theme's text colour. If that theme attribute
     * resolves to 0, activeColor keeps its previous value and inactiveColor simply equals it.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                Context toolbarContext =
                        ThemeUtils.getThemedContext(this, toolbarTheme);

                textColor =
                        ThemeUtils.getTextColor(toolbarContext);

                activeColor = textColor;
            }
        } else
            activeColor = textColor;

        // inactiveColor starts equal to activeColor and is only dimmed when the toolbar theme
        // resolves, through ThemeUtils.getInactiveColor.
        inactiveColor = activeColor;

        int toolbarTheme =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            Context toolbarContext =
                    ThemeUtils.getThemedContext(this, toolbarTheme);
            inactiveColor =
                    ThemeUtils.getInactiveColor(
                            toolbarContext,
                            activeColor);
        }

        ImageView playButton =
                (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);

        ImageView pauseButton =
                (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);

        TextView titleView =
                (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView currentTimeView =
                (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prevButton =
                (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);

        ImageView nextButton =
                (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);

        // Both indicators start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator later switch them to the active colour for modes that are on.
        ImageView indicatorShuffle =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN);

        TextView totalTimeView =
                (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so the text
     * survives to onSaveInstanceState.
     */
    private void setTitle(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView =
                    (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView =
                    (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Background pass that reconciles AudioCacheService entries with the playlist: it clears stale
     * flags, queues auto downloads, fixes PLAYING or STREAMING marks left on tracks that are no
     * longer current, and marks the current track. It returns whether anything changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio230350 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsAdapterUpdate = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result stays false.
            if (owner.playlist != null
                    && owner.cacheService != null) {
                boolean onlyManageCachedPlaylistItems =
                        CachePreferences.isCacheEnabled();
                boolean autoCacheAllPlaylistItems =
                        CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playingPlaylist =
                            owner.playlist.matches(owner.audioService.getPlaylist());

                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item; it never decides anything, because each later use of
                    // matchesCurrent is paired with playingPlaylist.
                    AudioItem currentItem =
                            playingPlaylist
                                    ? owner.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int n =
                            owner.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item =
                                owner.playlist.getItem(i);

                        if (item != null) {
                            String itemUri =
                                    item.uri;

                            boolean matchesCurrent =
                                    item.matches(currentItem);

                            if (owner.cacheService.contains(itemUri)) {
                                CacheItem cacheItem =
                                        owner.cacheService.getItem(itemUri);

                                // A flagged entry keeps its flag only when caching is enabled and
                                // its cached file exists on disk; otherwise the flag is cleared
                                // and the list is marked for a redraw.
                                if (cacheItem.flagged) {
                                    boolean isPlaylistItem =
                                            (onlyManageCachedPlaylistItems
                                                    && owner.isPlayingPlaylistFile(itemUri));

                                    if (!isPlaylistItem) {
                                        owner.cacheService.setFlag(
                                                itemUri,
                                                false);

                                        needsAdapterUpdate = true;
                                    }
                                }

                                CacheItem.CacheState cacheState =
                                        cacheItem.state;

                                // With auto download on, a QUEUED entry is downloaded when the
                                // item is cacheable and not a live stream; every other state goes
                                // to the stale-status check instead.
                                if (autoCacheAllPlaylistItems
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type.isLive())
                                        owner.cacheService.download(
                                                item.uri,
                                                false,
                                                false);
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark is only right for the track
                                        // the service is playing from this list; any other entry
                                        // is set to STOPPED.
                                        if (!playingPlaylist || !matchesCurrent) {
                                            owner.cacheService.setStatus(
                                                    itemUri,
                                                    CacheItem.CacheState.STOPPED);

                                            needsAdapterUpdate = true;
                                        }
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING by the service's
                            // streaming state, or PAUSED; a stopped service leaves its mark
                            // unchanged.
                            if (playingPlaylist
                                    && matchesCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    owner.cacheService.setStatus(
                                            itemUri,
                                            owner.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);

                                    needsAdapterUpdate = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(
                                            itemUri,
                                            CacheItem.CacheState.PAUSED);

                                    needsAdapterUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService only the flag cleanup runs, since no playback
                    // state is known.
                    int n =
                            owner.playlist.size();

                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item =
                                owner.playlist.getItem(i);

                        if (item != null) {
                            String itemUri =
                                    item.uri;

                            if (owner.cacheService.contains(itemUri)) {
                                CacheItem cacheItem =
                                        owner.cacheService.getItem(itemUri);

                                if (cacheItem.flagged) {
                                    boolean isPlaylistItem =
                                            (onlyManageCachedPlaylistItems
                                                    && owner.isPlayingPlaylistFile(itemUri));

                                    if (!isPlaylistItem) {
                                        owner.cacheService.setFlag(
                                                itemUri,
                                                false);

                                        needsAdapterUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            // The raw AsyncTask type carries the result as an Object, so the flag is boxed here
            // and unboxed in onPostExecute.
            return
                    new Boolean(
                            needsAdapterUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean needsAdapterUpdate =
                    ((Boolean)result).booleanValue();

            // A task cancelled after finishing its background work does not touch the adapter.
            if (!isCancelled()
                    && needsAdapterUpdate) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            owner.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to AudioService: stores the service, refreshes the seek bar, starts the blink
     * when paused, and reconciles the service list with the activity list before updating the
     * shuffle and repeat indicators.
     */
    private ServiceConnection playbackConnection =
        new ServiceConnection() {

            public final void onServiceConnected(
                    ComponentName name,
                    IBinder service) {

                // The binder is the app's ServiceBinder, and the service object is taken from its
                // serviceRef.
                audioService =
                        (AudioService) ((ServiceBinder)service).serviceRef.get();

                serviceBound = true;

                updateSeekBar();

                if (audioService.getPlaybackState()
                        == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }

                if (playlist != null) {
                    AudioService targetService =
                            audioService;

                    if (targetService != null) {
                        Playlist servicePlaylist =
                                targetService.getPlaylist();

                        // A service with no playlist, or an empty one, takes this activity's list
                        // without autoplay.
                        if (servicePlaylist == null
                                || servicePlaylist.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else {
                            // When the service already plays a matching list, the activity adopts
                            // the service's object and hands it to the adapter, so the current
                            // index and playback state shown are the service's own.
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter adapter =
                                        (PlaylistAdapter)recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.setPlaylist(
                                        servicePlaylist);
                                }
                            }
                        }

                        // First launch only: once the service is there, the first track starts if
                        // the service is stopped, or paused on another list, and the flag is
                        // cleared, so this happens once.
                        if (pendingSync) {
                            boolean playlistsMatch =
                                playlist.matches(audioService.getPlaylist());

                            if (audioService.isStopped()
                                    || audioService.isPaused() && !playlistsMatch)
                                playTrack(
                                    0);

                            pendingSync = false;
                        }
                    }
                }

                // Indicators are refreshed after the playlist sync, from the stored preferences.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            public final void onServiceDisconnected(
                    ComponentName className) {

                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                serviceBound = false;
            }
        };

    /**
     * Connection to AudioCacheService: stores the service, marks it bound and asks it to save its
     * data under the Audio230350_cache.dat name.
     */
    private ServiceConnection cacheConnection =
        new ServiceConnection() {

            public final void onServiceConnected(
                    ComponentName name,
                    IBinder service) {

                cacheService =
                        (AudioCacheService) ((ServiceBinder)service).serviceRef.get();

                cacheBound = true;

                cacheService.requestSave("Audio230350_cache.dat");
            }

            public final void onServiceDisconnected(
                    ComponentName className) {

                cacheBound = false;
                cacheLoader = null;
            }
        };

    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the playback position about once a second: updates the seek bar and current time, then
     * reposts itself through the seek bar only while the service is playing, so the loop ends on
     * its own at pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {

        public final void run() {
            if (audioService != null) {
                SeekBar targetSeekBar = seekBar;

                if (targetSeekBar != null) {
                    int currentPos =
                            audioService.getPosition();

                    // A position of -1 from the service is shown as 0:00; the seek bar still
                    // receives the -1.
                    if (currentPos != -1) {
                        targetSeekBar.setProgress(
                                currentPos);
                        setCurrentTime(
                            TimeFormatter.format(
                                    currentPos));
                    } else {
                        targetSeekBar.setProgress(
                                currentPos);
                        setCurrentTime(
                            "0:00");
                    }

                    if (audioService.isPlaying()) {
                        targetSeekBar.postDelayed(
                                this,
                                1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; the timer is started
     * on pause and stopped when the state moves to playing, preparing or stopped, which also makes
     * the label visible again.
     */
    private BlinkTimer blinkTimer =

        new BlinkTimer(
                new Runnable() {

            public final void run() {
                TextView targetCurrentTimeView = currentTimeView;
                if (targetCurrentTimeView != null) {
                    if (blinkVisible)
                        targetCurrentTimeView.setVisibility(
                                View.VISIBLE);
                    else
                        targetCurrentTimeView.setVisibility(
                                View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventKey() {
        String clsName = "Audio";

        String result =
            (clsName.toLowerCase()
                + "_"
                + "event");

        return result;
    }

    /**
     * Builds the share text for a track: the title, with artist, album and year in parentheses
     * when any is present, then the uri when the item has a url, all put into the listening_to
     * string. Example: title "Song", artist "Ann", album "Blue" gives "Song (Ann, Blue)"; a
     * titleless item uses its uri alone, and a null item gives listening_to with an empty value.
     */
    private String listeningText(AudioItem item) {
        String mainText = "";

        if (item != null) {
            String title = item.title;

            if (title != null
                    && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist =
                    artist != null
                        && artist.length() > 0;

                boolean hasAlbum =
                    album != null
                        && album.length() > 0;

                boolean hasYear =
                    year != null
                        && year.length() > 0;

                if (hasArtist
                        || hasAlbum
                        || hasYear) {
                    String titleInfo =
                        title
                            + " (";

                    // Entries are joined with ", " in the order artist, album, year, and only
                    // present ones appear; album and year alone give "Song (Blue, Y)" for year
                    // "Y".
                    if (hasArtist) {
                        titleInfo += artist;

                        if (hasAlbum)
                            titleInfo += ", " + album;

                        if (hasYear)
                            titleInfo += ", " + year;
                    } else {
                        if (hasAlbum) {
                            titleInfo += album;

                            if (hasYear)
                                titleInfo += ", " + year;
                        } else {
                            if (hasYear)
                                titleInfo += year;
                        }
                    }

                    titleInfo += ")";

                    title = titleInfo;
                }

                mainText = title;

                // A uri is added after a space, for example "Song (Ann) " followed by the uri.
                if (item.hasUrl()) {
                    String urlText = "";

                    if (mainText.length() > 0)
                        urlText += mainText + " ";
                    else
                        urlText += mainText;

                    urlText += item.uri;

                    mainText = urlText;
                }
            } else {
                String itemUrl = item.uri;

                if (itemUrl != null
                        && itemUrl.length() > 0)
                    mainText = item.uri;
            }
        }

        String text =
            getString(
                R.string.listening_to,
                mainText);

        return text;
    }

    /**
     * True when the cache service is bound and the file path it gives for the url exists on disk;
     * CacheSyncTask uses this to decide whether a flagged entry keeps its flag.
     */
    private boolean isPlayingPlaylistFile(String trackUrl) {
        boolean result = false;

        AudioCacheService targetCacheService =
                cacheService;

        if (targetCacheService != null
                && trackUrl != null
                && trackUrl.length() > 0) {
            File file =
                new File(
                    targetCacheService.getFilePath(trackUrl));

            result = file.exists();
        }

        return result;
    }

    /**
     * True for a non-null uri other than the last one whose stream metadata fetch failed; null
     * therefore counts as no difference.
     */
    private boolean differsFromLastBad(String html) {
        return html != null
            && !html.equals(lastBadHtml);
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen that grants
     * it for this package under request code 50; onActivityResult then re-checks and continues the
     * stored request, while Cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message =
            getString(
                R.string.write_settings_permission_request);

        DialogInterface.OnClickListener positiveListener =
            new DialogInterface.OnClickListener() {

                public final void onClick(
                        DialogInterface dialogInterface,
                        int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent permissionIntent =
                                new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            permissionIntent.setData(
                                Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));

                            startActivityForResult(
                                    permissionIntent,
                                    50);

                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                            pendingRequestCode = -1;
                            pendingItemIndex = -1;

                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {

                public final void onCancel(
                        DialogInterface dialogInterface) {

                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };

        showConfirmDialog(
                message,
                positiveListener,
                cancelListener);
    }

    /**
     * Hands an incoming playlist to the service while keeping the track that is playing. If the
     * service's list differs from the incoming one but still matches it, the current index is
     * carried over; if it no longer matches, nothing is changed at all.
     */
    private void applyPlaylist(Playlist appliedPlaylist) {
        AudioService targetService =
                audioService;

        if (targetService != null && appliedPlaylist != null) {
            Playlist servicePlaylist =
                    targetService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the incoming list to playlist before calling, so this compares
                // the service's list with the list being applied.
                boolean playlistChanged = !servicePlaylist.isEqualTo(playlist);

                if (playlistChanged) {
                    // The service is playing some other list, so it is left alone.
                    if (!servicePlaylist.matches(appliedPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // the service's index only counts if it still points at the track being played
                    boolean ignoreServicePlayerIndex =
                        index == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(index),
                                    targetService.getCurrentItem());

                    // The index is found again in the new list, first by item and then by uri.
                    // Example: the service's index 3 no longer points at its current item and that
                    // item sits at 5 in the new list, so 5 becomes the current index; a miss
                    // leaves -1 and the index is not set.
                    if (ignoreServicePlayerIndex) {
                        AudioItem item = targetService.getCurrentItem();

                        if (item != null) {
                            index =
                                    appliedPlaylist.indexOf(item);

                            if (index == -1)
                                index =
                                        appliedPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }

                    boolean runPlaylist =
                        appliedPlaylist.isValidIndex(index);

                    if (runPlaylist)
                        appliedPlaylist.setCurrentIndex(index);
                }

                // The new list takes over the service's playback state, so the list shows playing,
                // paused or stopped as before.
                appliedPlaylist.playbackState = targetService.getPlaybackState();
            }

            // Reached whenever a service and a list are present, including when the service had no
            // list; startIndex is reset to 0 as in the other places that hand a list to the
            // service.
            targetService.setPlaylist(appliedPlaylist);
            targetService.startIndex = 0;
        }
    }

    /**
     * Display name for a RingtoneManager type, used in the toasts of startSetRingtone; any type
     * other than alarm, notification or ringtone throws IllegalArgumentException.
     */
    private String typeName(int type) {
        int typeNameId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            default:
                throw
                    new IllegalArgumentException(
                        "Invalid type: "
                            + type);
        }

        return getString(typeNameId);
    }

    /**
     * Rebuilds the playlist from the track resource arrays in Audio230350_PlaylistManager. The
     * expander only supplies the id, modes and owner; the service fills in the tracks. With
     * SAVE_AFTER_EXPANDING set, it writes the same JSON file that loadPlaylist reads. The result
     * arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio230350_PlaylistManager.class);

        // The expander gives the new list its identity and modes; the track data itself is
        // supplied to the service below as resource array ids.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        // Must match the id used in onCreate for the non-expandable list.
        expander.id = "Audio230350/playlist_712534_617121_230350";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The built list is stored in the manager through a static setter, since only ids and
        // names travel in the intent.
        Playlist expandedPlaylist = expander.build();
        Audio230350_PlaylistManager.setPlaylist(expandedPlaylist);

        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio230350_track_files);

        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio230350_track_titles);

        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio230350_track_descriptions);

        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio230350_track_types);

        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230350_playlist.json");

        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the RecyclerView: the first call creates the adapter with the
     * row layout, later calls only swap its list. It then scrolls to the index savePosition stored
     * and runs the pending first-launch autostart when the service is already bound.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio230350));
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(
                    playlist);
        }

        String KEY_LIST_INDEX = "listIndex";

        // Activity-private preferences, separate from the shared file of getPrefs; the key must
        // match the one savePosition writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int targetIndex =
                prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(
                    targetIndex);
        }

        // Same autostart check as in onServiceConnected: track 0 starts when the service is
        // stopped, or paused on another list, and the flag is then cleared so it happens once.
        if (pendingSync
                && playlist != null
                && audioService != null) {
            boolean playlistsMatch =
                playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped()
                    || audioService.isPaused() && !playlistsMatch)
                playTrack(
                    0);

            pendingSync = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result =
            getSharedPreferences(
                "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity",
                Context.MODE_PRIVATE);

        return result;
    }

    /**
     * Stores the first fully visible row for refreshList, using 0 when no row is fully visible,
     * together with the playlist's playback state name and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int layoutManagerIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (layoutManagerIndex == -1)
                layoutManagerIndex = 0;

            String KEY_LIST_INDEX = "listIndex";

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor =
                    prefs.edit();

                if (editor != null) {
                    editor.putInt(
                        KEY_LIST_INDEX,
                        layoutManagerIndex);

                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playbackState.name());

                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches this activity's; the controls
     * use it to decide between driving the service and just moving the selection in the local
     * list.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;

        AudioService targetService =
                audioService;

        if (targetService != null && playlist != null) {
            Playlist servicePlaylist =
                    targetService.getPlaylist();

            result =
                    playlist.matches(servicePlaylist);
        }

        return result;
    }

    /**
     * Before Android M no runtime check exists, so write access counts as granted there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as a phone.
     */
    private boolean isCellular() {
        boolean result = true;

        TelephonyManager manager =
            (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            int phoneType =
                manager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }

        return result;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(
                refreshItem
            );

            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the action view when present and always clears the deferred request, so a spinner
     * asked for before the menu existed does not appear later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(
                refreshItem
            );

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it, and enables it only while
     * the service plays this list. With a prepared track it sets duration, position and both time
     * labels, starts the once-per-second polling when playing and installs the drag listener.
     */
    private void updateSeekBar() {
        seekBar =
            (SeekBar)findViewById(
                R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(
                        audioService.getDuration());

                    // playTrack and onStop clear titleView, so after a new track starts the
                    // now-playing text is written here once; setTitle looks the view up again.
                    if (titleView == null)
                        setTitle(
                            audioService.getNowPlayingText());

                    int currentPosition =
                            audioService.getPosition();

                    String currentTimeText;

                    if (currentPosition != -1) {
                        seekBar.setProgress(
                            currentPosition);
                        currentTimeText =
                                TimeFormatter.format(
                                        currentPosition);
                    } else {
                        seekBar.setProgress(
                                0);
                        currentTimeText =
                                "0:00";
                    }

                    setCurrentTime(currentTimeText);

                    int total =
                            audioService.getDuration();

                    String totalTimeText;

                    // A duration of -1 is shown as 0:00.
                    if (total != -1)
                        totalTimeText =
                                TimeFormatter.format(
                                        total);
                    else
                        totalTimeText =
                                "0:00";

                    setTotalTime(totalTimeText);

                    boolean isPlaying =
                            audioService.isPlaying();

                    if (isPlaying)
                        seekBar.postDelayed(
                            progressRunnable, 1000L);
                } else
                    seekBar.setProgress(
                            0);

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        public final void onProgressChanged(
                                SeekBar seekBar,
                                int progress,
                                boolean fromUser) {
                            // Only user drags move playback, and only when the service is playing
                            // this list; the time label follows the drag either way.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingPlaylist())
                                        audioService.seekTo(
                                                progress);

                                    setCurrentTime(
                                            TimeFormatter.format(
                                                    progress));
                                }
                            }
                        }

                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                // audioService is non-null here because this branch requires it.
                boolean isPlaying =
                        audioService.isPlaying();

                updatePlayPauseButtons(
                        isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the activity's playlist as JSON through the manager service: the list object goes in a
     * static field and only the file name travels in the intent; PLAYLIST_SAVED needs no handling
     * in PlaylistManagerReceiver.
     */
    private void savePlaylistToFile() {
        Intent intent =
            new Intent(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.action.SAVE",
                null,
                this,
                Audio230350_PlaylistManager.class);

        intent.putExtra(
            "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230350_playlist.json");

        Audio230350_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onItemClick(int id) {
        // The adapter may report negative ids, which are ignored.
        if (id < 0)
            return;

        playTrack(id);

        eventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Makes the track at index current in the activity list and, when the adapter has an item
     * there and the service is known, gives the service this list and sends its play action with
     * the index under TRACK_INDEX.
     */
    private void playTrack(int index) {
        Playlist targetPlaylist = playlist;

        if (targetPlaylist != null)
            targetPlaylist.setCurrentIndex(index);

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem indexedItem =
            adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null;

        AudioService targetService =
                audioService;

        if (indexedItem != null && targetService != null) {
            targetService.setPlaylist(
                    playlist);

            targetService.startIndex = 0;
            targetService.setAutoPlay(false);

            Intent intent =
                new Intent(
                    targetService.getPlayAction(),
                    null,
                    this,
                    targetService.getClass());

            String indexKey =
                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX";

            intent.putExtra(
                    indexKey,
                    index);

            startService(intent);

            // Clearing the cached title view makes updateSeekBar write the new now-playing text.
            titleView = null;

            // The play intent doubles as the bind intent when no binding is active; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;

                bindService(
                        intent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    /**
     * Handles the control bar. Play sends the list's current index with player type 0, pause and
     * stop send the service's own actions, and prev or next either go to the service or, when it
     * is playing something else, only move the selection in the local list and redraw it.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(
                            playlist);

                    audioService.startIndex = 0;

                    Intent intent =
                        new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    String indexKey =
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX";

                    // Index 0 is used when there is no playlist.
                    int trackIndex = 0;

                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();

                    intent.putExtra(
                        indexKey,
                        trackIndex);

                    String playerTypeKey =
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE";

                    intent.putExtra(
                        playerTypeKey,
                        0);

                    startService(intent);

                    eventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            }else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the stored mode and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast at each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group, with the item id carrying the playlist index.
     * Sound groups take the write-settings path first; the other groups cache, cancel, play,
     * pause, stop, rewind or delete a track. Any case that breaks out of the switch still returns
     * true, and only the default case or an item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();

        if (itemId != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case RINGTONE_GROUP_ID:
                    if (ringtoneAllowed) {
                        // The request codes 1, 2 and 3 passed on here are the ones
                        // setRingtoneWithPermission and onRequestPermissionsResult map to
                        // ringtone, notification and alarm.
                        if (canWriteSettings())
                            setRingtoneWithPermission(
                                1, itemId);
                        else
                            requestWriteSettingsPermission(
                                1, itemId);

                        return true;
                    }

                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(
                                2, itemId);
                        else
                            requestWriteSettingsPermission(
                                2, itemId);

                        return true;
                    }

                    break;
                case ALARM_SOUND_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(
                                3, itemId);
                        else
                            requestWriteSettingsPermission(
                                3, itemId);

                        return true;
                    }

                    break;

                case SHARE_GROUP_ID:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);

                            if (item != null) {
                                String url = listeningText(item);

                                // Falls back to listening_to with the app label for the theme
                                // colour when the track text comes out empty.
                                if (url.length() == 0)
                                    url =
                                        getString(
                                            R.string.listening_to,
                                            AppColors.getLabel(this, themeColor));

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, url);
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);

                            return true;
                        }
                    }

                    break;
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            item.type.isLive();

                            // The chosen item is stored before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the fetch.
                            trackInfoItem = item;

                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }

                    break;
                case 11:
                    // cache the item and play it when done
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null
                                && item.isCacheable()
                                && !item.type.isLive()) {
                            // A bound cache service is called directly; otherwise the download
                            // goes as an intent carrying the uri and the autoplay flag, which
                            // starts the service.
                            if (cacheService != null)
                                cacheService.download(
                                    item.uri,
                                    false,
                                    true);
                            else {
                                Intent intent =
                                    new Intent(
                                        "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                    item.uri);

                                intent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                    true);

                                startService(intent);
                            }

                            eventKey();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                case 12:
                    // cache the item without playing it
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null
                                && item.isCacheable()
                                && !item.type.isLive()) {
                            if (cacheService != null)
                                cacheService.download(
                                    item.uri,
                                    false,
                                    false);
                            else {
                                Intent intent =
                                    new Intent(
                                        "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                    item.uri);

                                intent.putExtra(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                    false);

                                startService(intent);
                            }

                            return true;
                        }
                    }

                    break;
                // Group 13 cancels a running download, but only when the cache service is bound.
                case 13:
                    if (playlist != null
                            && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            cacheService.cancelDownload(
                                item.uri);

                            return true;
                        }
                    }

                    break;
                // Groups 14 and 15 both just play the chosen track.
                case 14:
                case 15:
                    playTrack(itemId);

                    eventKey();
                    getActivityTitleForAnalytics();

                    break;
                // Group 16 pauses and group 17 stops, in each case only when the chosen track is
                // the current one of the list the service is playing.
                case 16:
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                            new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);

                        return true;
                    }

                    break;
                case 17:
                    if (audioService != null
                            && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent =
                            new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);

                        return true;
                    }

                    break;
                case 18:
                    // rewind the item to its start
                    if (audioService != null
                            && playlist != null) {
                        boolean targetResult = false;

                        // The current track of the playing list is also sought back to 0; any
                        // other track only has its cached version reset, which needs the cache
                        // service.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemVersion(
                                        playlist.getUri(itemId),
                                        0);
                            }

                            targetResult = true;
                        } else if (cacheService != null) {
                            cacheService.setItemVersion(
                                    playlist.getUri(itemId),
                                    0);

                            targetResult = true;
                        }

                        if (targetResult) {
                            RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;
                // Group 19 deletes the cached file directly when the cache service is bound, or
                // through a DELETE intent when it is not.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(
                                    item.uri);

                                return true;
                            }

                            Intent intent =
                                new Intent(
                                    "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra(
                                "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                item.uri);

                            startService(intent);

                            return true;
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the options menu, then removes the share action unless showShareAction is set and
     * keeps the refresh action only when needRefreshAction is set, starting any spinner requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
            R.menu.audio_list_options_menu,
            menu
        );

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                );

                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS
                    );

                    shareItem.setIcon(
                        R.drawable.ic_share_black_24dp
                    );
                }
            }
        } else
            menu.removeItem(R.id.share);


        if (needRefreshAction) {
            // refreshItem must be set before startRefreshSpinner, which needs it to expand the
            // action view.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshSpinner();
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }


        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the two dialogs. The progress dialog cancels the running fetch when dismissed; the
     * info dialog uses a view inflated here and kept in infoView, and both its OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG_ID:

                ProgressDialog gettingTrackInfoDialog =
                    new ProgressDialog(this);

                gettingTrackInfoDialog.setMessage(
                    getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);

                gettingTrackInfoDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        public final void onCancel(DialogInterface dialog) {
                            // removeDialog discards the cached dialog, so the next showDialog for
                            // this id builds a fresh one and onPrepareDialog starts a new fetch.
                            if (infoTask != null) {
                                infoTask.cancel(true);

                                infoTask = null;
                                trackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    });

                return gettingTrackInfoDialog;
            case TRACK_INFO_DIALOG_ID:

                LayoutInflater factory = LayoutInflater.from(this);
                infoView =
                    factory.inflate(
                        R.layout.audio_track_info,
                        null);

                return
                    new AlertDialog.Builder(this).
                    setView(infoView).
                    setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                    create();
        }

        return super.onCreateDialog(id);
    }


    /**
     * Stops the blink, cancels any info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles options menu items. Refresh saves the scroll position and rebuilds the list; the
     * mode items set shuffle or repeat without a toast; share sends a text about the current
     * track; stop sends the service's stop action. Items left unhandled go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        Playlist.ShuffleMode shuffleMode = null;

        switch (itemId) {
            case R.id.refresh:
                handled = true;

                savePosition();
                expandPlaylist();

                eventKey();
                getActivityTitleForAnalytics();

                break;
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(
                        shuffleMode,
                        null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(
                        shuffleMode,
                        null);
                break;
            case R.id.repeat_mode_single:

                // Repeat items only act when a playlist exists; otherwise handled stays false and
                // the superclass gets the item.
                if (playlist != null){
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(
                            repeatMode,
                            null);

                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:

                if (playlist != null){
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(
                            repeatMode,
                            null);

                    handled = true;
                }

                break;
            case R.id.repeat_mode_off:

                if (playlist != null){
                    Playlist.RepeatMode repeatMode =
                            Playlist.RepeatMode.OFF;

                    setRepeatMode(
                            repeatMode,
                            null);

                    handled = true;
                }

                break;
            case R.id.share:
                String itemDesc = "";
                AudioService targetService =
                        audioService;

                // With a prepared service the share text is its now-playing text (unless it is the
                // no_track placeholder) plus the current item's uri. Example: text "Song" with a
                // url item gives listening_to("Song"), a space, then the uri.
                if (targetService != null && targetService.isPrepared()) {
                    String title = targetService.getNowPlayingText();

                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        itemDesc = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = targetService.getCurrentItem();

                    if (currentItem != null
                            && currentItem.hasUrl()) {
                        if (itemDesc.length() > 0)
                            itemDesc += " ";

                        itemDesc += currentItem.uri;
                    }
                } else {
                    // Without a prepared service, the local list's current track is described by
                    // listeningText, but only when an index is set.
                    Playlist targetPlaylist =
                            playlist;

                    if (targetPlaylist != null) {
                        int playingIndex =
                                targetPlaylist.getCurrentIndex();

                        if (playingIndex != -1) {
                            AudioItem currentItem =
                                    targetPlaylist.getCurrentItem();

                            itemDesc = listeningText(currentItem);
                        }
                    }
                }

                if (itemDesc.length() == 0)
                    itemDesc =
                        getString(
                            R.string.listening_to,
                            AppColors.getLabel(this, themeColor));

                Intent shareIntent =
                        new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, itemDesc);

                startActivity(shareIntent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            default:
                break;
        }

        if (!handled)
            if (super.onOptionsItemSelected(item))
                handled = true;

        return handled;
    }

    /**
     * Saves the scroll position and playback state on each pause so refreshList can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retaining = false;

    }

    /**
     * Fills the track info dialog from the stored strings, or for the progress dialog starts the
     * fetch for trackInfoItem: live streams use StreamMetadataTask, assets AssetInfoTask and other
     * items FileInfoTask, and each reports through a listener that shows the info or a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:

                // Filled only while showingTrackInfo is set, so the dialog is not refilled after
                // the user has dismissed it.
                if (showingTrackInfo && infoView != null) {
                    TextView titleView =
                            (TextView)infoView.findViewById(
                                    R.id.title_text);

                    if (titleView != null) {
                        String titleText = trackTitle;

                        // An empty or missing title shows the track_has_no_title text.
                        if (titleText == null
                                || titleText.length() <= 0)
                            titleText =
                                    getString(
                                            R.string.track_has_no_title);

                        titleView.setText(
                                titleText);
                    }
                    View artistHeading =
                            infoView.findViewById(
                                    R.id.artist_heading);
                    View artistLine =
                            infoView.findViewById(
                                    R.id.artist_line);
                    TextView artistText =
                            (TextView) infoView.findViewById(
                                    R.id.artist_text);

                    // Artist, album, year, stream details and description each show their heading,
                    // separator and text only when their string is non-empty, and are hidden with
                    // GONE otherwise.
                    if (trackArtist != null
                            && trackArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(
                                    View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(
                                    View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(
                                    trackArtist);
                            artistText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(
                                    View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(
                                    View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(
                                    View.GONE);
                    }
                    View albumHeading =
                            infoView.findViewById(
                                    R.id.album_heading);
                    View albumLine =
                            infoView.findViewById(
                                    R.id.album_line);
                    TextView albumText =
                            (TextView) infoView.findViewById(
                                    R.id.album_text);

                    if (trackAlbum != null
                            && trackAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(
                                    View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(
                                    View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(
                                    trackAlbum);
                            albumText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(
                                    View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(
                                    View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(
                                    View.GONE);
                    }
                    View yearHeading = infoView.findViewById(
                                    R.id.year_heading);
                    View yearLine = infoView.findViewById(
                                    R.id.year_line);
                    TextView yearText =
                            (TextView) infoView.findViewById(
                                    R.id.year_text);

                    if (trackYear != null
                            && trackYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(
                                    View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(
                                    View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(
                                    trackYear);
                            yearText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(
                                    View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(
                                    View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(
                                    View.GONE);
                    }
                    View shoutcastHeading =
                            infoView.findViewById(
                                    R.id.shoutcast_heading);
                    View shoutcastLine =
                            infoView.findViewById(
                                    R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) infoView.findViewById(
                                    R.id.shoutcast_text);

                    if (trackShoutcast != null
                            && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(
                                    View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(
                                    View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(
                                    trackShoutcast);
                            shoutcastText.setVisibility(
                                    View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(
                                    View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(
                                    View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(
                                    View.GONE);
                    }
                    View descriptionHeading =
                            infoView.findViewById(
                                    R.id.description_heading);
                    View descriptionLine =
                            infoView.findViewById(
                                    R.id.description_line);
                    TextView descriptionText =
                            (TextView) infoView.findViewById(
                                    R.id.description_text);

                    if (trackDescription != null
                            && trackDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(
                                    View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(
                                    View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(
                                    trackDescription);
                            descriptionText.setVisibility(
                                    View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) infoView.findViewById(
                                            R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has laid out the
                                // new text; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(
                                        new Runnable() {

                                            public final void run() {
                                                scrollView.scrollTo(
                                                        0,
                                                        scrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(
                                    View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(
                                    View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(
                                    View.GONE);
                    }
                }

                break;
            case GETTING_TRACK_INFO_DIALOG_ID: {

                final AudioItem infoItem = trackInfoItem;

                // With no stored item, only the failure toast is shown and no fetch starts.
                if (infoItem != null) {
                    if (infoItem.type.isLive()) {
                        // A stream whose last fetch failed is not fetched again; the dialog opens
                        // at once with empty metadata.
                        if (differsFromLastBad(infoItem.uri)) {
                            trackInfoItem = infoItem;

                            TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {

                                    public void onTrackInfo(
                                            TrackInfo2 trackInfo) {
                                        // Results from a task that was cancelled or already
                                        // replaced are dropped.
                                        if (infoTask != null
                                                && !infoTask.isCancelled()) {
                                            if (trackInfo != null) {
                                                // A successful fetch clears the failed-stream mark,
                                                // so the next request for any stream fetches again.
                                                lastBadHtml = null;

                                                showTrackInfo(
                                                        infoItem,
                                                        trackInfo);
                                            } else {
                                                // The stream's uri is remembered as failed, the
                                                // progress dialog is removed and a toast is posted.
                                                lastBadHtml = infoItem.uri;

                                                infoTask = null;
                                                trackInfoItem = null;

                                                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                                                if (handler != null) {
                                                    handler.post(
                                                        new Runnable() {

                                                            public final void run() {
                                                                Toast.makeText(
                                                                   Audio230350.this,
                                                                   R.string.unable_to_get_track_info,
                                                                   Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                }
                                            }
                                        }
                                    }
                                };

                            StreamMetadataTask metadataTask =
                                new StreamMetadataTask(listener);

                            infoTask = metadataTask;

                            metadataTask.execute(
                                infoItem.uri);
                        } else
                            showTrackInfo(
                                infoItem,
                                TrackInfo2.empty());
                    } else {
                        trackInfoItem = infoItem;

                        TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {

                                public void onTrackInfo(
                                        TrackInfo2 trackInfo) {
                                    if (infoTask != null
                                            && !infoTask.isCancelled()) {
                                        if (trackInfo != null) {
                                            showTrackInfo(
                                                    infoItem,
                                                    trackInfo);
                                        } else {
                                            infoTask = null;
                                            trackInfoItem = null;

                                            removeDialog(
                                                    GETTING_TRACK_INFO_DIALOG_ID);

                                            if (handler != null) {
                                                handler.post(
                                                    new Runnable() {

                                                        public final void run() {
                                                            Toast.makeText(
                                                                    Audio230350.this,
                                                                    R.string.unable_to_get_track_info,
                                                                    Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                            }
                                        }
                                    }
                                }
                            };

                        // Asset tracks are opened through the asset manager, other tracks by uri.
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetTask =
                                    new AssetInfoTask(listener);
                            this.infoTask = assetTask;

                            try {
                                String path = infoItem.uri;

                                // The playlist folder is prefixed to the asset name; for example
                                // folder "tracks" with uri "a.mp3" opens "tracks/a.mp3", and an
                                // empty or missing folder leaves the uri as it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null
                                        && !"".equals(folder))
                                    path = folder + "/" + path;

                                AssetFileDescriptor afd =
                                        getAssets().openFd(path);

                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a failure toast is posted.
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(
                                        new Runnable() {

                                            public final void run() {
                                                Toast.makeText(
                                                    Audio230350.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                }
                            }
                        } else {
                            FileInfoTask fileTask =
                                new FileInfoTask(listener);
                            this.infoTask = fileTask;

                            fileTask.execute(
                                infoItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(
                            new Runnable() {

                                public final void run() {
                                    Toast.makeText(
                                            Audio230350.this,
                                            R.string.unable_to_get_track_info,
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes, with OFF checked
     * for any repeat mode other than ONE_TRACK and ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int itemResId;

        MenuItem shuffleMode =
            menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            SubMenu shuffleModeMenu =
                shuffleMode.getSubMenu();

            if (shuffleModeMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    itemResId = R.id.shuffle_mode_off;
                else
                    itemResId = R.id.shuffle_mode_on;

                MenuItem menuItem =
                    shuffleModeMenu.findItem(itemResId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        MenuItem repeatMenuItem =
            menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu =
                repeatMenuItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                itemResId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatModeMenuItem =
                    repeatModeMenu.findItem(itemResId);

                if (repeatModeMenuItem != null)
                    repeatModeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission prompt: codes 1 to 3 start the matching sound type for the
     * stored index when the first result is granted. The pending request is cleared afterwards in
     * every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        switch (requestCode) {
            case 1:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(
                            pendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(
                            pendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(
                            pendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            default:

                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the playlist is expandable, the list is rebuilt on return to the activity according to
     * the manager's status: expanded again when it was last expanded, or reloaded from the saved
     * file with an 86400000 millisecond max age when it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                    Audio230350_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
     * Marks that the activity is being kept through a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fetch and dialog state, the refresh flags and the title text; onCreate
     * reads them back under the same keys, so a key changed on one side must change on the other.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while the info dialog is shown and its view
        // exists.
        if (showingTrackInfo && infoView != null) {
            View scrollView =
                infoView.findViewById(
                    R.id.scrollview);

            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService and AudioCacheService once and registers each of the three receivers
     * only when it is not already registered. onStop undoes all of these, so starts and stops must
     * stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again each time the activity becomes visible.
        playerType =
                PodcastPreferences.getPlayerType(this);

        // The playback bind carries START_PLAYBACK_ACTION with player type 0; bindRequested stays
        // set until onStop so a slow connection is not bound twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent =
                new Intent(
                    START_PLAYBACK_ACTION,
                    null,
                    this,
                    AudioService.class);

            intent.putExtra(
                PLAYER_TYPE_KEY,
                0);

            bindService(
                intent,
                playbackConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            bindService(
                new Intent(this, AudioCacheService.class),
                cacheConnection,
                Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and nulls the field, so registrations never pile up.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter(
                    "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");

            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");

            intentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                new IntentFilter(
                    "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(
                Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter(
                    "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(
                Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // Brings the seek bar and play/pause buttons up to date at once when the service is
        // already connected.
        updateSeekBar();
    }

    /**
     * Undoes what onStart set up, in order: saves an expandable playlist unless a save is running,
     * cancels the cache sync, unbinds both services, unregisters the receivers, clears cached
     * views and stops the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio230350_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cached views are cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A background of -1 means no swatch colour, so the controls keep their current background;
     * the text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        if (background != -1) {
            toolbarColor = background;

            LinearLayout controlLayout =
                (LinearLayout)findViewById(
                    R.id.music_controls);

            if (controlLayout != null)
                controlLayout.setBackgroundColor(
                        toolbarColor);
        }

        applyColors(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the screen: inflates the control bar, wires its buttons, prepares the RecyclerView,
     * restores saved dialog and refresh state, then either builds the playlist from resources or
     * asks the manager service for it, and finally loads the banner and applies colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230350_activity_title);

        ViewStub controlsStub =
            (ViewStub)findViewById(
                R.id.music_controls);

        if (controlsStub != null) {
            // The stub's id is the one the layout later uses for the control bar, which
            // onToolbarSwatchReady looks up as a LinearLayout.
            controlsStub.setLayoutResource(
                R.layout.music_controls);

            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();

            // If inflation returns nothing, the stub is hidden so it takes no space.
            if (controlsView == null)
                controlsStub.setVisibility(
                        View.GONE);
        }

        if (playButton == null)
            playButton =
                    (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppColors.getDefaultColor(this);

        // This local shadows the field and also turns true when a fetch was in progress, so a
        // pending fetch also counts as showing track info when the max age is chosen below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    showingTrackInfo =
                            savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem =
                    (AudioItem)
                        savedInstanceState.getParcelable(
                            "GettingTrackInfo");

            if (trackInfoItem != null)
                showingTrackInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");

            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");

            trackArtist = savedInstanceState.getString("TrackInfoArtist");

            trackYear = savedInstanceState.getString("TrackInfoYear");

            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTitle(statusText);

            startProgressWhenReady =
                    savedInstanceState.
                            getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.
                            getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        // The first-launch autostart is only armed on a fresh start, never on recreation.
        pendingSync = savedInstanceState == null;

        // When the manager is not already loading, the list is either requested from the manager
        // (expandable) or built right here from the resource arrays.
        if (!Audio230350_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio230350_track_types,
                    R.array.Audio230350_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Max age is 0 while a track info dialog or fetch is being restored, and 86400000
                // milliseconds otherwise.
                long maxAgeMillisecs =
                        (this.showingTrackInfo || showingTrackInfo)
                                ? 0L
                                : 86400000L;

                loadPlaylist(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                // Must match the id expandPlaylist uses, so both ways of building the list give
                // the same playlist identity.
                expander.id = "Audio230350/playlist_712534_617121_230350";

                Playlist.PlaylistExpander loadedExpander =
                    expander.fromResources(
                        this,
                        R.array.Audio230350_track_files,
                        R.array.Audio230350_track_titles,
                        R.array.Audio230350_track_descriptions,
                        R.array.Audio230350_track_types);

                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.className = getClass().getName();

                playlist = loadedExpander.build();

                refreshList();
            }
        } else {
            // The manager is busy loading; the flags are only recomputed on a fresh start, since a
            // recreation restored them, and the spinner shows while it expands.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio230350_track_types,
                        R.array.Audio230350_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio230350_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
            (LinearLayout)findViewById(
                R.id.contentAdLayout);

        AdManager.loadBanner(
            this,
            contentAdLayout);

        // The rotation at creation is recorded in lastRotation.
        Display defaultDisplay =
            ((WindowManager)getSystemService(WINDOW_SERVICE)).
                getDefaultDisplay();

        if (defaultDisplay != null)
            lastRotation = defaultDisplay.getRotation();

        // -1 makes applyColors take its colours from the toolbar theme.
        int textColor = -1;

        applyColors(textColor);
    }

    /**
     * When ads are loaded late, the banner is loaded again into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout =
            (LinearLayout)findViewById(
                R.id.contentAdLayout);

        AdManager.loadBanner(
            this,
            contentAdLayout);
    }

    private int lastRotation = -1;

    private LoadTask cacheLoader;

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();

            if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the results of Audio230350_PlaylistManager: a loaded or expanded list replaces the
     * activity list and is pushed to the service, a failed load falls back to expanding from
     * resources, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service is bound and its
                // list is missing or matches the old activity list, meaning the service should
                // follow the new list.
                boolean playbackSynced = true;

                if (audioService == null) {
                    playbackSynced = false;
                } else {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        if (!servicePlaylist.matches(playlist))
                            playbackSynced = false;
                    }
                }

                // Modes are read before the swap and copied onto the new list, so a loaded or
                // expanded list keeps the stored modes rather than its own.
                Playlist.RepeatMode previousRepeatMode =
                        getRepeatMode();

                Playlist.ShuffleMode previousShuffleMode =
                        getShuffleMode();

                Playlist loadedPlaylist = Audio230350_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    Audio230350.this.playlist = loadedPlaylist;

                    Audio230350.this.playlist.repeatMode = previousRepeatMode;
                    Audio230350.this.playlist.shuffleMode = previousShuffleMode;

                    applyPlaylist(Audio230350.this.playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved straight back through the manager.
                    savePlaylistToFile();

                    if (playbackSynced) {
                        audioService.setPlaylist(Audio230350.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this list, the blinking time display resumes.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playbackSynced = true;

                if (audioService == null) {
                    playbackSynced = false;
                } else {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();

                    if (servicePlaylist != null) {
                        if (!servicePlaylist.matches(playlist))
                            playbackSynced = false;
                    }
                }

                Playlist.RepeatMode previousRepeatMode =
                        getRepeatMode();

                Playlist.ShuffleMode previousShuffleMode =
                        getShuffleMode();

                Playlist expandedPlaylist = Audio230350_PlaylistManager.getPlaylist();

                if (expandedPlaylist != null) {
                    Audio230350.this.playlist = expandedPlaylist;

                    Audio230350.this.playlist.repeatMode = previousRepeatMode;
                    Audio230350.this.playlist.shuffleMode = previousShuffleMode;

                    applyPlaylist(Audio230350.this.playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playbackSynced) {
                        audioService.setPlaylist(Audio230350.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after an expansion even when the manager held no list.
                stopRefreshSpinner();
            } else if (!"com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.Audio230350.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                    intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
                    // handling, since it leaves a spinner running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows AudioService broadcasts while the service plays this activity's list, and ignores
     * them otherwise. State changes update buttons, seek bar, time label and blink and then redraw
     * the list; position, now-playing text and error broadcasts update the seek bar or title.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist())
              return;

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");

                intent.getIntExtra(
                    "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE",
                    0);

                // The state extra must be a PlaybackState name, since valueOf throws for anything
                // else.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();

                        break;
                    case Playing:

                        // Entering Playing refreshes the seek bar, which also restarts the
                        // once-per-second position polling.
                        updateSeekBar();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();

                                currentTimeView.
                                    setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    case Preparing:

                        if (audioService != null)
                            setTitle(
                                audioService.getNowPlayingText());

                        // While preparing, the pause button already shows and the time is reset to
                        // 0:00.
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();

                                currentTimeView.
                                    setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(
                                    0);

                        setCurrentTime(
                                "0:00");

                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar =
                                (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        String noTrack =
                                getString(
                                        R.string.no_track);

                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(noTrack))
                            setTitle("");


                        break;
                    default:
                        break;
                }
                // List rows reflect the playback state, so the adapter is redrawn after each state
                // change.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar currentSeekBar =
                    seekBar;

                if (currentSeekBar != null) {
                    int position =
                        intent.getIntExtra(
                            "com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION",
                                    0);

                    currentSeekBar.setProgress(
                            position);

                    setCurrentTime(
                        TimeFormatter.format(
                                position));
                }
            } else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                    intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");

                String noTrack =
                        getString(
                                R.string.no_track);

                // An empty now-playing text shows no_track; while stopped, any other text blanks
                // the title unless it already shows no_track.
                if (title == null || title.length() == 0)
                    title = noTrack;
                else if (audioService != null
                        && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(noTrack))
                        title = "";
                }

                setTitle(title);
            } else if (!"com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                    intent.getStringExtra(
                        "com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");

                // Error messages replace the title text; a broadcast without a message changes
                // nothing.
                if (errorMessage != null)
                    setTitle(errorMessage);
            }
        }
    }
}
