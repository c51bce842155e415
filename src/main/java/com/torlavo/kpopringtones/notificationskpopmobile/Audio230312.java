/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, next and previous to a bound AudioService
 * as service intents. onStart binds AudioService and AudioCacheService and registers three
 * broadcast receivers, and onStop undoes each of these, so audioService and cacheService are only
 * usable between those two calls. Loading, expanding and saving the playlist run in
 * Audio230312_PlaylistManager as a started service; its broadcasts replace the playlist field,
 * reconcile it with the service's own playlist and redraw the list. Shuffle and repeat modes are
 * kept in shared preferences and copied into both the local and the service playlist. Long-press
 * menus set a track as ringtone, notification or alarm sound after the write-settings and storage
 * permission steps, and open a track-info dialog filled by background tasks.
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

public class Audio230312 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Private fields
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The playlist the list shows. It may be null until a resource build, a manager broadcast or
     * the service connection supplies one, and it is replaced by the service's own instance when
     * the two match on connect.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true. While it is null,
     * startRefreshAnimation cannot expand a spinner and records progressWhenReady instead.
     */
    private MenuItem refreshItem;
    /**
     * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
     * Saved and restored with instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources can be expanded by the playlist manager. It selects the
     * load-through-service path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create with no saved state. refreshList and onServiceConnected each
     * check it and clear it after their auto-start test, so playback is started automatically at
     * most once per launch.
     */
    private boolean pendingAutoStart;
    private static boolean autoPlay = true;
    /**
     * Remembers that a refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is found. Saved across recreation.
     */
    private boolean progressWhenReady;
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with
     * R.string.no_track to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * True while the track-info dialog is meant to be up. The dialog's OK and cancel clear it, and
     * onCreate uses it to choose a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Set in onServiceConnected and cleared in onDestroy; every use in this class is guarded by a
     * null check or by isPlayingThisPlaylist, which tests it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set when the audio connection reports connected and cleared in onStop or on disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not issue a second bind while the
     * first is still pending; onStop clears it with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so it does not keep running against a stopped activity.
     */
    private CacheStatusTask cacheTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask infoLoader;
    /**
     * View inflated for DIALOG_TRACK_INFO. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position, so it must stay the view the live dialog shows.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; onPrepareDialog scrolls back to it and
     * showTrackInfo and showTagInfo reset it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog's content. showTrackInfo or showTagInfo fill them,
     * onPrepareDialog shows each non-empty one, and they travel through instance state so a
     * recreated dialog needs no new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending. It is parcelled under
     * "GettingTrackInfo" and cleared when the result or an error arrives.
     */
    AudioItem currentItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled by showTrackInfo and showTagInfo.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream URL by isNewBadHtml and carried through instance state under
     * "LastBad7Html". Marked volatile because its reads and writes may come from different
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Second step of setting a sound: makes sure WRITE_EXTERNAL_STORAGE is held, then calls
     * setRingtone. type is also the permission request code, so onRequestPermissionsResult can
     * tell which sound kind to set, and index waits in pendingRequestArg until the answer comes
     * back.
     */
    private void requestStorageAndSet(int type, int index)
    {
        // Stored before any prompt because the dialog listeners and onRequestPermissionsResult run
        // later and read these fields, not the arguments.
        pendingRequestCode = type;
        pendingRequestArg = index;

        // Any value but PERMISSION_GRANTED means write access to external storage still has to be
        // asked for.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the app's own confirm dialog comes
            // first and the system prompt is only raised if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals type here, so the permission
                                        // result arrives under one of the REQ_SET constants.
                                        ActivityCompat.requestPermissions(
                                                Audio230312.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Negative and any other button clear the pending pair, so a
                                    // later permission result cannot act on a stale track index.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Backing out of the dialog counts as a refusal and clears the
                                // pending pair the same way.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            }

            else
            {
                // No rationale is needed, so the system prompt is raised at once; its answer comes
                // back in onRequestPermissionsResult with type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }

        else
        {
            // Permission already held: the sound is set right away. A type that is none of the
            // three REQ constants sets nothing, but the pending pair is still cleared.
            switch (type)
            {
                case REQ_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_SET_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_SET_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * First step of setting a sound when the app may not change system settings. It explains the
     * need in a confirm dialog and, on OK, opens the system write-settings screen;
     * onActivityResult picks up the stored type and index afterwards.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingRequestCode = type;
        pendingRequestArg = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The package: URI takes the settings screen straight to this
                                    // app's entry instead of the list of all apps.
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                    // The result arrives under REQ_WRITE_SETTINGS;
                                    // onActivityResult checks canWriteSettings again instead of
                                    // relying on resultCode.
                                    startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer but OK clears the pending request, so
                                // onActivityResult will not continue with it.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the outcome comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. maxAge is passed through
     * unchanged: callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day, or 0 from
     * onCreate while track info is shown or being fetched.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                this, Audio230312_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, Audio230312_PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        this.startService(intent);
    }

    /**
     * Result callback for live-stream metadata. The pending fetch fields are cleared at once, and
     * all dialog work is posted to handler so it runs on the UI thread whichever thread delivers
     * the result.
     */
    void showTrackInfo(AudioItem item, TrackInfo2 info)
    {
        infoTask = null;
        currentItem = null;

        if (handler != null)
        {
            final AudioItem trackItem = item;
            final TrackInfo2 trackInfo = info;

            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);

                    String status;

                    // Only null or the object TrackInfo2.empty() returns, compared by reference,
                    // counts as no metadata; then the dialog shows just the item title and no
                    // status section.
                    if (trackInfo == null || trackInfo == TrackInfo2.empty())
                    {
                        trackInfoTitle = trackItem.title;
                        status = "";
                    }

                    else
                    {
                        String lineSep = System.getProperty("line.separator");

                        // When a song title is known, it follows the item title after a blank
                        // line; item "Station" with song "Tune" becomes "Station", two line
                        // separators, "Tune".
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = trackItem.title + lineSep + lineSep +
                                    trackInfo.getSongTitle();
                        else
                            trackInfoTitle = trackItem.title;

                        // Builds the status section as five lines: online or offline from a
                        // non-zero status, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        status = getString((trackInfo.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }

                    trackInfoShoutcast = status;
                    // Streams have no artist, album or year here; blanking them makes
                    // onPrepareDialog hide those rows instead of showing values left over from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // Each new track opens at the top of the dialog rather than at the previous
                    // track's scroll offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields set above into the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    // Shows the tags read from a file; falls back to the item's own fields.
    private void showTagInfo(AudioItem item, TrackInfo2 tags)
    {
        // Null or empty tags fall back to the item's own fields. The description always comes
        // from the item.
        boolean hasTags = (tags != null && tags != TrackInfo2.empty());

        // Unlike showTrackInfo this works on the dialogs directly rather than posting to handler.
        infoTask = null;
        currentItem = null;

        removeDialog(DIALOG_GETTING_INFO);

        // With tags present every field comes from them even when a tag is empty; an item titled
        // "A" whose tags hold an empty title shows the fallback track_has_no_title text.
        trackInfoTitle = hasTags ? tags.title : item.title;
        trackInfoAlbum = hasTags ? tags.album : item.album;
        trackInfoArtist = hasTags ? tags.artist : item.artist;
        trackInfoYear = hasTags ? tags.year : item.year;
        // File tags have no stream status, so that section stays hidden.
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;

        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Tints the shuffle indicator: SHUFFLE gets activeColor and keeps the current drawable,
     * SEQUENTIAL resets the drawable and gets inactiveColor. Any other value takes the default
     * branch, which returns before the shared tint below.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton image;

        image = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (image != null)
        {
            int showMode;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    // getDrawable(int) on Resources resolves without a theme; the plain shuffle
                    // icon is restored for the sequential state.
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    showMode = inactiveColor;
                    break;
                case SHUFFLE:
                    showMode = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(showMode, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, saves it to
     * preferences and shows msg as a toast when it is non-empty. Keeping both lists in step lets
     * isPlayingThisPlaylist and the list rows agree on the order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
    {
        Playlist svcPlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE reshuffles the local list each time; switching to SEQUENTIAL
            // only changes the flag here.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            svcPlaylist = audioService.getPlaylist();

        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service already holds a list in the same order as the local one, which
                // happens when both are the same instance after onServiceConnected adopts it, it
                // is not shuffled a second time; otherwise it gets its own shuffle.
                if (playlist == null || ! svcPlaylist.hasSameOrder(playlist))
                    svcPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                // Stored as the enum constant name and read back by getShuffleMode with valueOf,
                // so renaming a constant would make an old stored value throw there.
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the value is on disk before any later read.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Tints the repeat indicator. ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS use
     * the plain icon. The shared tint below sets the final color, so ALL_TRACKS ends with
     * activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            int showMode;

            switch (mode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    showMode = inactiveColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    showMode = activeColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    showMode = activeColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            image.setColorFilter(showMode, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setPlaylistMode for the repeat mode, without any reordering: service first,
     * then the local playlist, then the icon, the preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                // Stored as the constant name for getRepeatMode to read back with valueOf.
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons report to okListener, which tells them apart
     * by the which argument. cancelListener only runs when the dialog is dismissed by back or an
     * outside touch.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. The pause button appears only when playing is true and
     * the service is on this activity's playlist; while another playlist plays, this screen shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPlay;

        showPlay = playing && isPlayingThisPlaylist();

        // Button views are found lazily and kept, so the lookup happens once unless onCreate has
        // already filled them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache's
     * path for that uri exists on disk. With no bound service the answer is false.
     */
    private boolean isCachedFileExisting(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
                new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml. With lastBadHtml null every non-null
     * url gives true; a null url always gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        boolean result = false;

        if (url != null && ! url.equals(lastBadHtml))
            result = true;

        return result;
    }

    /**
     * Final step of setting a sound; permissions are expected to be held already. It checks that
     * external storage is mounted, that index names an item and that the item is not a live
     * stream, then hands the item, playlist folder and type to SetRingtoneService. Each refusal
     * ends in a long toast.
     */
    private void setRingtone(int index, int type)
    {
        String state;

        state = Environment.getExternalStorageState();

        // Anything but MEDIA_MOUNTED, including a read-only mount, counts as no storage.
        if (! Environment.MEDIA_MOUNTED.equals(state))
        {
            String fmt;
            String msg;

            fmt = getString(R.string.unable_to_set_no_external_storage);
            // ringtoneTypeLabel throws for a type other than the three RingtoneManager types, so
            // type must be one of them.
            msg = String.format(fmt, ringtoneTypeLabel(type));

            Toast.makeText(Audio230312.this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem selectedItem = null;

            if (playlist.isValidIndex(index))
                selectedItem = playlist.getItem(index);

            if (selectedItem != null)
            {
                // Live streams have no file that could be copied, so they are refused.
                if (selectedItem.type.isLive())
                {
                    String fmt;
                    String msg;

                    fmt = getString(R.string.unable_to_set_live_stream);
                    msg = String.format(fmt, ringtoneTypeLabel(type));

                    Toast.makeText(Audio230312.this, msg, Toast.LENGTH_LONG).show();
                }

                else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                {
                    // The copy and registration happen in the service; its outcome comes back as
                    // RINGTONE_SET or RINGTONE_ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(EXTRA_AUDIO_ITEM, selectedItem);
                    intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                    intent.putExtra(EXTRA_RINGTONE_TYPE, type);

                    startService(intent);
                }

                else
                    Toast.makeText(Audio230312.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
            }

            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
        }

        else
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its user-visible label for messages. An unknown type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type)
    {
        int labelId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(labelId);
    }

    /**
     * The total-time view is looked up once and cached; if the layout lacks it, the call does
     * nothing.
     */
    private void setTotalTime(String totalTime)
    {
        TextView view = totalTimeView;

        if (view == null)
            view = totalTimeView =
                    (TextView) findViewById(R.id.time_total);

        if (view != null)
            view.setText(totalTime);
    }

    /**
     * Same lazy lookup as setTotalTime. currentTimeView is also what the blinker toggles, so a
     * cached null here leaves blinking with nothing to act on.
     */
    private void setCurrentTime(String currentTime)
    {
        TextView view = currentTimeView;

        if (view == null)
            view = currentTimeView =
                    (TextView) findViewById(R.id.time_current);

        if (view != null)
            view.setText(currentTime);
    }

    /**
     * Reuses one Toast instance, changing its text, so successive messages go through the same
     * toast instead of creating a new one each time. Null or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); on older releases the write-settings
     * permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean allowed;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allowed = Settings.System.canWrite(this);
        else
            allowed = true;

        return allowed;
    }

    /**
     * A null TelephonyManager is counted as telephony present; only PHONE_TYPE_NONE, as on a
     * device without a phone radio, gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager;
        manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource, so they change with resources
        // rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for a track, wrapped in R.string.listening_to. A titled item becomes
     * the title, an optional parenthesised list of album, artist and year, then its URL when it
     * has one. An untitled item becomes its uri alone. A null item wraps an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            description = item.title;
            if (description == null || description.length() == 0)
            {
                description = "";

                String link = item.uri;
                if (link != null && link.length() > 0)
                    description = link;
            }

            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Example: title "T", album empty, artist "B", year "1999" gives "T (B, 1999)";
                // with only a year it gives "T (1999)"; with none of the three no parentheses are
                // added.
                if (haveAlbum || haveArtist || haveYear)
                {
                    description += " (";
                    if (haveAlbum)
                    {
                        description += album;
                        if (haveArtist)
                            description += ", " + artist;
                        if (haveYear)
                            description += ", " + year;
                    }

                    else if (haveArtist)
                    {
                        description += artist;
                        if (haveYear)
                            description += ", " + year;
                    }

                    else if (haveYear)
                        description += year;

                    description += ")";
                }

                // Only the titled branch appends the URL; the untitled branch already used the uri
                // as the whole description.
                if (item.hasUrl())
                {
                    String link = item.uri;

                    if (description.length() > 0)
                        description += " ";
                    description += link;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * True only when the service is bound, a local playlist exists and the two match by
     * Playlist.matches. Most playback controls and the receivers use this to ignore a service busy
     * with another playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean thisPlaylist;

        thisPlaylist =
                audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist());

        return thisPlaylist;
    }

    /**
     * Reads the repeat mode from the shared preferences, defaulting to OFF when nothing is stored.
     * Enum.valueOf never returns null and throws on an unknown name, so the fallback chain below
     * is only reached when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            String modeName = settings.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Shuffle counterpart of getRepeatMode: preferences first with SEQUENTIAL as the default,
     * falling back to the playlist or the service only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();

        if (settings != null)
        {
            String modeName = settings.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The named AUDIO_PLAYER_PREFERENCES file holds the shuffle and repeat modes. savePosition and
     * refreshList use getPreferences instead, a separate file private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences settings = this.getSharedPreferences(AUDIO_PLAYER_PREFERENCES,
                MODE_PRIVATE);
        return settings;
    }

    /**
     * Records the list scroll position and the playback state in the activity's own preferences.
     * onPause and the refresh menu item call it, and refreshList scrolls back to the saved index.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION, for example when the list is empty or no row is fully visible, is
            // stored as 0 so the restore always gets a valid start.
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            // Save current position
            {
                SharedPreferences settings = getPreferences(MODE_PRIVATE);

                if (settings != null)
                {
                    SharedPreferences.Editor editor = settings.edit();

                    if (editor != null)
                    {
                        editor.putInt(PREF_LIST_INDEX, index);

                        if (playlist != null)
                        {
                            // Player state is stored by enum name, and the current track index may
                            // be -1 when nothing is selected.
                            editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                        }

                        editor.commit();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Audio230312_activity_title);

        return activityTitle;
    }

    /**
     * Produces "audio_event": "Audio" is lowercased and "_event" is appended.
     */
    private static String analyticsEventName()
    {
        String eventName = "Audio";

        eventName = eventName.toLowerCase() + "_event";

        return eventName;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A titleBackgroundColor of -1 means no swatch color, and the controls keep their background.
     * bodyTextColor is passed on as is, -1 included, and applyToolbarTheme then resolves a color
     * from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBackgroundColor,
                                        int bodyTextColor)
    {
        if (titleBackgroundColor != -1)
        {
            toolbarColor = titleBackgroundColor;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(bodyTextColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets activeColor from bodyTextColor or, for -1, from the toolbar theme's text color, then
     * derives inactiveColor from it through the theme. Play, pause, prev, next, title and both
     * times take activeColor; shuffle and repeat start inactive until updateModeIcons tints them
     * by mode.
     */
    private void applyToolbarTheme(int bodyTextColor)
    {
        ImageView activeImage;
        TextView activeText;

        // If the theme attribute does not resolve, activeColor keeps its previous value, the
        // field's initial value on the first call.
        if (bodyTextColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                bodyTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeResId));
                activeColor = bodyTextColor;
            }
        }
        else
            activeColor = bodyTextColor;
        // inactiveColor starts equal to activeColor and only changes when the theme resolves, so
        // without a toolbar theme both indicator states look the same.
        inactiveColor = activeColor;

        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                inactiveColor = ThemeUtils.getInactiveColor(
                        ThemeUtils.getThemedContext(this, themeResId), activeColor);
            }
        }

        activeImage = (ImageView) findViewById(R.id.play);
        if (activeImage != null)
            activeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        activeImage = (ImageView) findViewById(R.id.pause);
        if (activeImage != null)
            activeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        activeText = (TextView) findViewById(R.id.track_title);
        if (activeText != null)
            activeText.setTextColor(activeColor);

        activeText = (TextView) findViewById(R.id.time_current);
        if (activeText != null)
            activeText.setTextColor(activeColor);

        activeImage = (ImageView) findViewById(R.id.prev);
        if (activeImage != null)
            activeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        activeImage = (ImageView) findViewById(R.id.next);
        if (activeImage != null)
            activeImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        activeImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (activeImage != null)
            activeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        activeImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (activeImage != null)
            activeImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        activeText = (TextView) findViewById(R.id.time_total);
        if (activeText != null)
            activeText.setTextColor(activeColor);
    }

    /**
     * Builds the screen and decides where the playlist comes from. The order matters: the controls
     * stub is inflated before any buttons are looked up, saved state is read before the load path
     * is chosen because it changes maxAge, and the theme colors are applied last, after every view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230312_activity_title);

        // The controls are a ViewStub swapped for the music_controls layout; NO_ID keeps the
        // inflated layout's own id, and a failed inflate hides the stub instead of leaving an
        // empty gap.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip a layout pass on each notify.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as unset; a default is filled in once.
        if (accentColor == -1)
            accentColor = AppColors.getDefaultColor(this);

        boolean gettingTrackInfo;

        if (savedInstanceState != null)
        {
            // These keys must match those written in onSaveInstanceState, including the spelling
            // of "LastBad7Html".
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a fetch was still running when the activity was destroyed, so
            // this case counts as getting track info even if the dialog flag was false.
            if (currentItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is shown right away, before the service connects and supplies
            // a fresh one.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        else
            gettingTrackInfo = false;

        pendingAutoStart = (savedInstanceState == null);

        // When the manager is not already loading, the playlist is either loaded through it
        // (expandable) or built here from resources. When it is loading, its broadcast will
        // deliver the playlist, so only the flags and spinner are set up.
        if (! Audio230312_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio230312_track_types,
                    R.array.Audio230312_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A one-day max age (86400000 ms) is passed normally; 0 is passed while a
                // track-info dialog is being shown or fetched.
                loadPlaylist((! showingTrackInfo && ! gettingTrackInfo) ? 86400000L : 0L);
            }

            else
            {
                // Non-expandable path: the playlist is built synchronously from four parallel
                // string arrays of files, titles, descriptions and types, given this activity's id
                // and the stored modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = Audio230312_PLAYLIST_ID;
                Playlist.PlaylistExpander resBuilder = builder.fromResources(this,
                        R.array.Audio230312_track_files,
                        R.array.Audio230312_track_titles,
                        R.array.Audio230312_track_descriptions,
                        R.array.Audio230312_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getShuffleMode();
                resBuilder.repeatMode = getRepeatMode();
                resBuilder.className = getClass().getName();

                playlist = resBuilder.build();
                refreshList();
            }
        }

        else
        {
            if (savedInstanceState == null)
            {
                // Flags are only recomputed on a fresh start; after recreation their saved values
                // were restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio230312_track_types,
                        R.array.Audio230312_track_files);
            }

            // If the manager is mid-expansion, the spinner is started, or deferred through
            // progressWhenReady until the menu exists.
            if (Audio230312_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            autoPlayDisplayRotation = display.getRotation();

        // -1 means no swatch yet, so the first colors come from the theme; onToolbarSwatchReady
        // may apply them again later.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the system write-settings screen. Permission is re-checked directly; if
        // granted and a request is pending, the flow continues to the storage-permission step,
        // which may prompt again.
        if (requestCode == REQ_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both halves must be set. A cancelled prompt reset them to -1, and then nothing
                // follows.
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    requestStorageAndSet(pendingRequestCode, pendingRequestArg);
            }

            else
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes are the REQ_SET constants used in requestStorageAndSet, so the code
        // selects the sound type and pendingRequestArg gives the track index. An empty
        // grantResults, as after an interrupted request, counts as denied.
        switch (requestCode)
        {
            case REQ_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, so a later result cannot reuse an old index.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Releases everything onStart acquired: the playlist is saved if expandable, the cache task is
     * cancelled, both services are unbound and all three receivers are unregistered. Each field is
     * nulled or reset so the next onStart sets it up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file are not
        // started.
        if (playlistExpandable && ! Audio230312_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceBindRequested is reset too; otherwise onStart would believe a bind was still
            // pending and never bind again.
            serviceBindRequested = false;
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

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes refreshPlayerUi and setTrackTitle look them up again
        // after restart; a null trackTitleView also makes refreshPlayerUi reload the title from
        // the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs on every pause, not only on exit, so the scroll position survives a kill while in
        // the background.
        savePosition();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Everything written here is read back in onCreate under the same keys; a key changed in
        // one place but not the other would silently lose that value.
        super.onSaveInstanceState(outState);

        if (currentItem != null)
        {
            outState.putParcelable("GettingTrackInfo", currentItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, which only exists while the dialog
        // is showing; otherwise the value set by the last show is not saved under this key.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The framework calls this during a configuration change before destroying the activity,
        // so the flag marks a recreation as opposed to a real exit.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onDestroy()
    {
        // The blinker is stopped so its runnable stops toggling a view that belongs to a destroyed
        // activity.
        super.onDestroy();
        blinker.stop();

        // A running info fetch is cancelled and forgotten, so its result does not arrive for an
        // activity that no longer exists.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        currentItem = null;

        // The reference is dropped so the destroyed activity no longer holds the service.
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed here. An EXPANDED status from the manager leads
        // to a fresh expand, a SAVED status leads to a reload with a one-day max age, and any
        // other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus state =
                    Audio230312_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else
            {
                if (state == PlaylistStatus.SAVED)
                {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            }
        }
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and starts the current
     * track; prev and next go to the service only when it plays this playlist, otherwise they just
     * move the local cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    Intent intent;

                    // The service must hold this playlist before the play intent arrives, or it
                    // would play whatever list it had.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 without a playlist.
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev)
            {
                // With the service busy elsewhere, the prev command only moves the local
                // selection, so switching screens does not change what is playing.
                if (isPlayingThisPlaylist())
                {
                    Intent intent;

                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.previous();

                    {
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        // notifyDataSetChanged redraws every row so the highlighted current track
                        // follows the cursor.
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent;

                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    {
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode;
                String msg;

                {
                    mode = getShuffleMode();

                    // Any mode other than SEQUENTIAL counts as shuffled, so the toggle always
                    // flips between exactly these two values.
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        msg = getString(R.string.audio_shuffle_is_on);
                    }

                    else
                    {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        msg = getString(R.string.audio_shuffle_is_off);
                    }
                }

                setPlaylistMode(mode, msg);
            }

            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                String msg;

                // Each press advances the repeat mode one step and shows its toast; setRepeatMode
                // applies it to both playlists and saves it.
                switch (mode)
                {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, msg);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, msg);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles item selection in the options menu.
     *
     * @param item  the item selected
     * @return      true if the item selection was handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            // This menu item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved first so refreshList can restore it once the
                    // expanded playlist arrives.
                    savePosition();
                    expandPlaylist();

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.share:
                {
                    String description = "";

                    // Prefers what the service is playing, unless its text is the no-track
                    // placeholder; the current item's URL is appended after a space. Without a
                    // prepared service the local current item is described, and an empty result
                    // falls back to a listening_to line built from the accent color's label.
                    if (audioService != null && audioService.isPrepared())
                    {
                        String title = audioService.getNowPlayingText();

                        if (title != null && title.length() > 0 &&
                                ! title.equals(getString(R.string.no_track)))
                            description = getString(R.string.listening_to, title);

                        AudioItem item1 = audioService.getCurrentItem();
                        if (item1 != null && item1.hasUrl())
                        {
                            if (description.length() > 0)
                                description += " ";
                            description += item1.uri;
                        }
                    }

                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                        description = describeItem(playlist.getCurrentItem());

                    if (description.length() == 0)
                        description = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", description);
                    startActivity(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The shuffle menu items change the mode silently, with no toast, and leave handled
            // false so the base class also receives the item.
            case R.id.shuffle_mode_on:
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, null);
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, null);
                }
                handled = false;
                break;
            // The repeat items apply only when a playlist exists; without one the base class
            // handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            default:
                handled = false;
                break;
        }

        // Every case that did not consume the item goes to the base class, so its own menu items
        // keep working.
        if (! handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Creates the main activity menu contents.
     *
     * @param menu  the menu to populate
     *
     * @return      the result of the base class
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add share action if specified
        if (shareInActionBar)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists. A spinner requested earlier
        // through progressWhenReady is started now that the item can be found.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshAnimation();
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat items always match the
     * stored modes, including changes made by the control-bar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem modeMenuItem;
        SubMenu modeSubMenu;

        // Show shuffle mode
        modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null)
        {
            modeSubMenu = modeMenuItem.getSubMenu();
            if (modeSubMenu != null)
            {
                Playlist.ShuffleMode mode;
                int itemId;
                MenuItem modeItem;

                mode = getShuffleMode();

                itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = modeSubMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // Show repeat mode
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null)
        {
            modeSubMenu = modeMenuItem.getSubMenu();
            if (modeSubMenu != null)
            {
                Playlist.RepeatMode mode;
                int itemId;
                MenuItem modeItem;

                mode = getRepeatMode();

                // OFF is preselected, so a mode outside the three cases still checks a valid item.
                itemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        itemId= R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId= R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId= R.id.repeat_mode_all;
                        break;
                }
                modeItem = modeSubMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs: the info dialog keeps its inflated view in trackInfoView, and both OK and
     * cancel clear showingTrackInfo. The progress dialog's cancel stops the fetch and removes the
     * dialog, so the next showDialog builds it again and the fetch in onPrepareDialog runs again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(this);

                // Pass null as the parent view as it will go in the dialog layout
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);

                // Use compat dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialogInterface, int i) { showingTrackInfo = false; } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialogInterface) { showingTrackInfo = false; } })
                        .create();
                break;

            case DIALOG_GETTING_INFO:
                ProgressDialog retPd = new ProgressDialog(this);

                retPd.setMessage(getString(R.string.getting_track_info));
                retPd.setIndeterminate(true);
                retPd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // The dialog is removed only when a fetch was running; a cancel with no
                        // task just dismisses it.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            currentItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                dialog = retPd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For track info it copies the saved strings into the views, hiding
     * the heading, separator and text of each section whose string is empty. For the progress
     * dialog it starts the fetch that will end in showTrackInfo or showTagInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    View sep;
                    View hdr;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        tv.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    hdr = trackInfoView.findViewById(R.id.artist_heading);
                    sep = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    sep = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    hdr = trackInfoView.findViewById(R.id.year_heading);
                    sep = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sep = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    hdr = trackInfoView.findViewById(R.id.description_heading);
                    sep = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.VISIBLE);
                        if (sep != null)
                            sep.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            ScrollView scroller =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null)
                            {
                                final ScrollView scrollv = scroller;
                                // The scroll is posted so it runs after the dialog's layout pass;
                                // scrolling before layout would be clamped to zero.
                                // trackInfoScrollY is read when the runnable runs, not when it is
                                // posted.
                                scroller.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        if (hdr != null)
                            hdr.setVisibility(View.GONE);
                        if (sep != null)
                            sep.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_INFO:
                // Fetching begins here rather than where the dialog is requested, because this
                // callback runs on each show, including the automatic re-show of a managed dialog
                // after recreation.
                if (currentItem != null)
                {
                    final AudioItem trackItem = currentItem;

                    if (trackItem.type.isLive())
                    {
                        // A stream URL that matches lastBadHtml skips the network fetch and shows
                        // the item alone by passing TrackInfo2.empty().
                        if (isNewBadHtml(trackItem.uri))
                        {
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 result)
                                {
                                    showTrackInfo(trackItem, result);
                                }
                            };

                            // currentItem stays set while the task runs, so a recreation mid-fetch
                            // restores it and fetches again.
                            currentItem = trackItem;
                            StreamMetadataTask remote;
                            {
                                remote = new StreamMetadataTask(callback);
                            }
                            infoTask = remote;
                            remote.execute(trackItem.uri);
                        }

                        else
                        {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    }

                    else
                    {
                        {
                            TrackInfoTask.Listener callback2 = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 result)
                                {
                                    showTagInfo(trackItem, result);
                                }
                            };

                            currentItem = trackItem;
                            // Asset tracks are opened from the APK's assets; other tracks are read
                            // by FileInfoTask from their uri.
                            if (trackItem.isAsset())
                            {
                                AssetInfoTask local;
                                {
                                    local = new AssetInfoTask(callback2);
                                }
                                infoTask = local;
                                try
                                {
                                    AssetFileDescriptor fd;
                                    String uri = trackItem.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    // The playlist folder prefixes the asset path: folder "tones"
                                    // and uri "a.mp3" open "tones/a.mp3"; a null or empty folder
                                    // opens the uri as is.
                                    if (folder != null && ! "".equals(folder))
                                        uri = folder + "/" + uri;
                                    fd = getAssets().openFd(uri);
                                    local.execute(fd);
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();

                                    infoTask = null;
                                    currentItem = null;

                                    if (handler != null)
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                showTagInfo(trackItem, null);
                                            }
                                        });
                                }
                            }

                            else
                            {
                                FileInfoTask task;
                                {
                                    task = new FileInfoTask(callback2);
                                }

                                infoTask = task;
                                task.execute(trackItem.uri);
                            }
                        }
                    }
                }

                else
                {
                    // No item to fetch, for example when the fetch finished before a recreation;
                    // the spinner is removed in a posted runnable, after this prepare call
                    // returns.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Acquires what onStop releases: binds the audio service unless already bound or pending,
     * binds the cache service, and registers each receiver only if its field is null.
     * refreshPlayerUi here usually finds no service yet; onServiceConnected calls it again once
     * bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceBindRequested)
        {
            Intent svcIntent;

            serviceBindRequested = true;
            svcIntent = new Intent(ACTION_AUDIO_START, null,
                    this, AudioService.class);
            svcIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

            // BIND_AUTO_CREATE creates the service if needed; the action and player-type extras
            // travel on the bind intent.
            bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter();
            audioFilter.addAction(BROADCAST_ACTION_STATE_CHANGED);
            audioFilter.addAction(BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED);
            audioFilter.addAction(BROADCAST_ACTION_POSITION_CHANGED);
            audioFilter.addAction(BROADCAST_ACTION_TRACK_CHANGED);
            audioFilter.addAction(BROADCAST_ACTION_ERROR);
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                this.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter();
            ringtoneFilter.addAction(BROADCAST_ACTION_RINGTONE_SET);
            ringtoneFilter.addAction(BROADCAST_ACTION_RINGTONE_ERROR);
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                this.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                this.registerReceiver(playlistReceiver, filter);
        }

        refreshPlayerUi();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The track position is stored as each menu item's id and the action as its group id, which is
     * how onContextItemSelected gets both back. The ringtone entry requires telephony as well as
     * ringtoneAllowed; the share entry needs shareAllowed, false as declared.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony())
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationAllowed)
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmAllowed)
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareAllowed)
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids carry the track position set in onCreateContextMenu; -1 goes straight to the
        // base class.
        int index = item.getItemId();
        boolean handled = true;

        if (index != -1)
        {
            String description;
            int menuGroup = item.getGroupId();
            Intent intent;
            String resultMsg;
            boolean trackEvent = false;

            switch (menuGroup)
            {
                case GROUP_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            trackItem.type.isLive();

                            // currentItem is set before the progress dialog is shown because
                            // onPrepareDialog reads it to start the fetch.
                            currentItem = trackItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                }
                break;

                case GROUP_RINGTONE:
                    // Write-settings comes first: without it the user is sent to the settings
                    // screen, and onActivityResult resumes with the storage step.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestStorageAndSet(REQ_SET_RINGTONE, index);
                        else
                            requestWriteSettings(REQ_SET_RINGTONE, index);
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestStorageAndSet(REQ_SET_NOTIFICATION_SOUND, index);
                        else
                            requestWriteSettings(REQ_SET_NOTIFICATION_SOUND, index);
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestStorageAndSet(REQ_SET_ALARM_SOUND, index);
                        else
                            requestWriteSettings(REQ_SET_ALARM_SOUND, index);
                    }
                    break;

                case GROUP_SHARE:
                    if (shareAllowed)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem pointItem = playlist.getItem(index);

                            if (pointItem != null)
                            {
                                // The share text for the selected track is built the same way as
                                // for the options-menu share.
                                description = describeItem(pointItem);

                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", description);
                            }
                            else
                            {
                                resultMsg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show();
                            }
                        }

                        else
                        {
                            resultMsg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded. The bound cache service
                        // is called directly; without it, an ACTION_CACHE_DOWNLOAD intent with
                        // EXTRA_AUTOPLAY true asks it to download instead.
                        if (downloadItem != null && downloadItem.isCacheable() && ! downloadItem.type.isLive())
                        {
                            if (cacheService != null)
                                cacheService.download(downloadItem.uri, false, true);
                            else
                            {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                startService(intent);
                            }

                            trackEvent = true;
                        }
                    }
                    break;

                case GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);
                        // Same as the download-and-play case, with EXTRA_AUTOPLAY false on the
                        // intent path.
                        if (downloadItem != null && downloadItem.isCacheable() && ! downloadItem.type.isLive())
                        {
                            if (cacheService != null)
                                cacheService.download(downloadItem.uri, false, false);
                            else
                            {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, downloadItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null)
                        {
                            cacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;

                case GROUP_PLAY:
                case GROUP_RESUME:
                    playTrack(index);

                    trackEvent = true;
                    break;

                case GROUP_PAUSE:
                    // Pause and stop only act when the service plays this playlist and the chosen
                    // row is its current track, so a long press on another row cannot pause
                    // unrelated playback.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        Intent intent2;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent2 = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent2);
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index))
                    {
                        Intent intent2;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent2 = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent2);
                    }
                    break;

                case GROUP_RESTART:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;

                        // Restart seeks to 0 when the row is the current track; in both branches
                        // the cache item version is reset to 0, and the list is redrawn only when
                        // something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemVersion(playlist.getUri(index), 0);

                            changed = true;
                        }

                        else if (cacheService != null)
                        {
                            cacheService.setItemVersion(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case GROUP_CLEAR_OFFLINE:
                    if (playlist != null)
                    {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteCachedFile(deleteItem.uri);
                            else
                            {
                                intent = new Intent(ACTION_CACHE_DELETE, null,
                                        this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra(EXTRA_FROM_URI, deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

            // Only download-and-play, play and resume set trackEvent for the analytics calls.
            if (trackEvent)
            {
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Asks the playlist manager to build the playlist from the track resources. The manager first
     * receives a playlist built with only this activity's id, source, modes and class name through
     * its static setPlaylist, then the EXPAND intent carries the four resource ids, the file name
     * and a save-after-expanding flag. The result arrives as PLAYLIST_EXPANDED, which stops the
     * spinner started here.
     */
    private void expandPlaylist()
    {
        // The application context is used for the intent, so it does not reference this activity.
        Intent intent =
                new Intent(ACTION_EXPAND_PLAYLIST,
                        null, this.getApplicationContext(),
                        Audio230312_PlaylistManager.class);

        {
            Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);
            builder.id = Audio230312_PLAYLIST_ID;
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = getClass().getName();

            Audio230312_PlaylistManager.setPlaylist(builder.build());
        }

        intent.putExtra(EXTRA_FILES_RES_ID,
                R.array.Audio230312_track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID,
                R.array.Audio230312_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio230312_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio230312_track_types);
        intent.putExtra(EXTRA_FILENAME,
                Audio230312_PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING,
                true);
        this.startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and only given the new
     * playlist afterwards. The saved scroll index is then restored, and the one-time auto-start
     * check runs.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter;
                adapter = new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio230312);
                recyclerView.setAdapter(adapter);
            }

            else
            {
                PlaylistAdapter adapter;
                adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            {
                SharedPreferences settings = getPreferences(MODE_PRIVATE);

                if (settings != null)
                {
                    // The index comes from the activity-private preferences written by
                    // savePosition; 0 when none was saved.
                    int index = settings.getInt(PREF_LIST_INDEX, 0);

                    if (layoutManager != null)
                        layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoStart && playlist != null && audioService != null)
            {
                boolean thisPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-start plays track 0 when the service is stopped, or paused on a different
                // playlist. Paused on this same playlist, nothing starts, so a paused track is not
                // restarted from the beginning.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (! thisPlaylist)))
                    playTrack(0);

                pendingAutoStart = false;
            }
        }
    }

    /**
     * Plays the track at index: the local cursor is moved, the service is given this playlist and
     * sent a play intent with the index. The item is read through the adapter, so with no adapter
     * yet nothing is played even though the cursor moved.
     */
    private void playTrack(int index)
    {
        AudioItem item;

        // Remember the playlist position
        if (playlist != null)
            playlist.setCurrentIndex(index);

        {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                item = (AudioItem) adapter.getItem(index);
            else
                item = null;
        }

        if (item != null && audioService != null)
        {
            Intent intent;

            // Remember the playlist for the audio service to use
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Nulling the cached title view makes refreshPlayerUi fetch the now-playing text from
            // the service.
            trackTitleView = null;

            // Ensure we're bound to the audio service
            if (! serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }

            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Remembers the text in statusText even when the view cannot be found, so it can be saved and
     * shown again after recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Syncs the seek bar, times and buttons with the service, but only while it plays this
     * playlist; otherwise the bar is disabled. The seek bar is looked up again on each call
     * because onStop nulls it.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is only taken from the service when the cached view is null, which
                    // happens after onStop or playTrack, so a title already on screen is not
                    // overwritten.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int time = audioService.getPosition();

                    // A position of -1 means unknown and is shown as 0:00. The same holds for the
                    // duration below.
                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    time = audioService.getDuration();
                    setTotalTime((time != -1) ?
                            TimeFormatter.format(time) :
                            "0:00");

                    // While playing, progressTicker is scheduled after 1000 ms and reschedules
                    // itself until playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }

                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            public void onProgressChanged(SeekBar seekbar,
                                                          int time,
                                                          boolean fromUser)
                            {
                                // Only user drags seek, and only when the service plays this list;
                                // the time label follows the drag either way.
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingThisPlaylist())
                                        audioService.seekTo(time);
                                    setCurrentTime(TimeFormatter.format(time));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekbar)
                            {
                            }

                            public void onStopTrackingTouch(SeekBar seekbar)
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
     * Expands the refresh item's action view when the item exists. Otherwise it records
     * progressWhenReady so onCreateOptionsMenu starts the spinner once the item has been created.
     */
    private void startRefreshAnimation()
    {
        boolean enable = false;

        {
            if (refreshItem != null)
            {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            }

            else
                enable = true;
        }

        progressWhenReady = enable;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared so a menu rebuilt later does not start a spinner that is no longer wanted.
        progressWhenReady = false;
    }

    /**
     * The blinker stops only when the current-time view has been found. The view is made visible
     * again, so it is not left hidden by the last blink.
     */
    private void stopBlinker()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * The seek bar is found again if onStop dropped it; the time label is reset even when there is
     * no bar.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Both modes come from preferences, so the icons show the stored choice whichever playlist is
     * loaded.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Carries the current track and player state over to a newly loaded playlist.
    private void reconcilePlaylist(Playlist newPlaylist)
    {
        // With no service bound, or a null new list, nothing happens. When the service has no
        // playlist, the new list is simply handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.prepare();

                // When the service already holds the current local playlist, only the playback
                // state is copied. Otherwise the new list must match the service's list, or the
                // method returns without touching the service.
                if (! svcPlaylist.isEqualTo(playlist))
                {
                    if (! svcPlaylist.matches(newPlaylist))
                        return;

                    int index = svcPlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise the item is looked up in the new list, first
                    // by identity and then by uri. Example: the service plays an item at index 3
                    // that sits at 5 in the new list, so index becomes 5.
                    if (index == -1 ||
                            ! AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }

                        else
                            index = -1;
                    }

                    // An index the new list cannot hold, including -1, leaves its current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service now plays from the new instance; startIndex is reset to 0 with it.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Connection for the audio service. On connect it adopts the service's playlist when it
     * matches the local one, so both sides share one instance, or gives the service the local
     * playlist when the service has none or an empty one. Then it runs the one-time auto-start
     * check and tints the mode icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName component, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;

            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused service makes the current time blink as soon as the screen connects.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinker();

            if (playlist != null && audioService != null)
            {
                Playlist playlistHere = audioService.getPlaylist();
                // A non-empty service playlist that does not match the local one is left alone, so
                // playback of another list continues untouched.
                if (playlistHere != null && playlistHere.size() != 0)
                {
                    PlaylistAdapter adapter;

                    if (playlist.matches(playlistHere))
                    {
                        // Adopting the service's own instance means later cursor moves on either
                        // side show up in the list.
                        playlist = playlistHere;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistHere);
                    }
                }

                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (pendingAutoStart)
                {
                    boolean thisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && (! thisPlaylist)))
                        playTrack(0);
                    pendingAutoStart = false;
                }
            }

            updateModeIcons();
        }

        public void onServiceDisconnected(ComponentName component)
        {
            // Only the bound flag is cleared; onStop's unbind and onStart's rebind decide the
            // rest.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it asks the service to save its state to this
     * activity's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName component, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;

            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            cacheService.requestSave(Audio230312_CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName component)
        {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Background pass that brings each playlist item's cache entry in line with reality: flags for
     * files that cannot be verified are cleared, queued items are downloaded when auto-download is
     * on, and playing or streaming states are reset for items no longer playing. The activity
     * field must be assigned before execute, since doInBackground reads it without a null check.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio230312 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean changedStatus = false;

            if (list != null && activity.cacheService != null)
            {
                // Without the cache-enabled preference no file counts as verified, so every
                // flagged entry is cleared.
                boolean checkFiles =
                        CachePreferences.isCacheEnabled();
                boolean autoDownload =
                        CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean thisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in as the playing item, so no
                    // entry here is treated as current.
                    AudioItem playingItem = thisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();

                    // Each loop checks isCancelled, so onStop's cancel stops the pass between
                    // items.
                    for (int i = 0; i < count && (! isCancelled()); i += 1)
                    {
                        AudioItem filenameItem = activity.playlist.getItem(i);
                        if (filenameItem != null)
                        {
                            String fileName = filenameItem.uri;
                            boolean isCurrentItem = filenameItem.matches(playingItem);

                            if (activity.cacheService.contains(fileName))
                            {
                                CacheItem item = activity.cacheService.getItem(fileName);

                                // Clear the cached-file flag unless the file is verified to exist
                                if (item.flagged && ! (checkFiles && activity.isCachedFileExisting(fileName)))
                                {
                                    activity.cacheService.setFlag(fileName, false);
                                    changedStatus = true;
                                }

                                CacheItem.CacheState status = item.state;

                                // Auto-download only affects QUEUED entries and, as elsewhere,
                                // only cacheable non-live items.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (filenameItem.isCacheable() && ! filenameItem.type.isLive())
                                        activity.cacheService.download(filenameItem.uri, false, false);
                                }

                                // Reset PLAYING and STREAMING status if no longer playing
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        ((! thisPlaylist) || (! isCurrentItem)))
                                {
                                    activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changedStatus = true;
                                }
                            }

                            // The current item's state is set from the service whether or not it
                            // already had a cache entry: STREAMING or PLAYING while playing,
                            // PAUSED while paused.
                            if (thisPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setStatus(fileName,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changedStatus = true;
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(fileName,
                                            CacheItem.CacheState.PAUSED);
                                    changedStatus = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // Without a bound audio service only the flags can be checked; playback states
                    // are left as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && (! isCancelled()); i += 1)
                    {
                        AudioItem filenameItem = activity.playlist.getItem(i);
                        if (filenameItem != null)
                        {
                            String fileName = filenameItem.uri;

                            if (activity.cacheService.contains(fileName) &&
                                    activity.cacheService.getItem(fileName).flagged &&
                                    ! (checkFiles && activity.isCachedFileExisting(fileName)))
                            {
                                activity.cacheService.setFlag(fileName, false);
                                changedStatus = true;
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
            }

            // Reports whether any entry changed so onPostExecute redraws only when needed.
            return new Boolean(changedStatus);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled task or an unchanged cache leaves the list alone.
            if ((! this.isCancelled()) && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter;

                adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives playback broadcasts from the audio service and mirrors them in the control bar.
     * Every broadcast is ignored unless the service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist())
            {
                return;
            }

            if (BROADCAST_ACTION_STATE_CHANGED.equals(action))
            {
                String stateName =
                        intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The state extra must hold a PlaybackState constant name; valueOf throws for any
                // other string and for null.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // true shows the pause button while the track is still preparing.
                        updatePlayPauseButtons(true);

                        stopBlinker();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopBlinker();

                        // Stopped blanks the title unless it already shows the no-track text.
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // refreshPlayerUi also reschedules progressTicker, which restarts the
                        // moving seek bar.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        stopBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the current-time label blink; the other states stop the
                        // blinking.
                        startBlinker();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if (BROADCAST_ACTION_POSITION_CHANGED.equals(action))
            {
                if (seekBar != null)
                {
                    int time = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
            }

            else if (BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                String nowPlaying =
                        intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes the no-track placeholder. A stopped service sending text
                // blanks the title unless the title is already that placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }

                else if (audioService != null)
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }

            else if (! BROADCAST_ACTION_TRACK_CHANGED.equals(action) &&
                    BROADCAST_ACTION_ERROR.equals(action))
            {
                String errorMessage =
                        intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces the local one,
     * takes the stored modes, is reconciled with the service and shown. NOT_LOADED falls back to
     * expanding from resources, and only ERROR_EXPANDING errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BROADCAST_ACTION_PLAYLIST_LOADED.equals(action))
            {
                boolean serviceThisPlaylist;

                // Computed before the playlist field is replaced, so it tests whether the service
                // held nothing or the old local playlist.
                serviceThisPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                {
                    Playlist loaded = Audio230312_PlaylistManager.getPlaylist();

                    if (loaded != null)
                    {
                        playlist = loaded;
                        // The stored modes override any saved in the playlist file, so the
                        // preferences stay the single source for them.
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        reconcilePlaylist(playlist);

                        refreshList();

                        updateModeIcons();

                        // The loaded playlist is saved back right away, after reconciliation has
                        // set its current index and playback state.
                        savePlaylist();

                        // A service that had no list or the old one is given the new instance.
                        if (serviceThisPlaylist)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }

                        refreshPlayerUi();

                        if (audioService != null && isPlayingThisPlaylist())
                        {
                            if (audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused)
                                startBlinker();
                        }
                    }
                }
            }

            else if (BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the track resources.
                expandPlaylist();
            }

            else if (BROADCAST_ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                boolean serviceThisPlaylist;

                serviceThisPlaylist =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                {
                    Playlist expanded = Audio230312_PlaylistManager.getPlaylist();

                    if (expanded != null)
                    {
                        // Same flow as the loaded case, except that no save is started from here.
                        playlist = expanded;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        reconcilePlaylist(playlist);

                        refreshList();

                        updateModeIcons();

                        if (serviceThisPlaylist)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                }

                stopRefreshAnimation();
            }

            else if (! BROADCAST_ACTION_PLAYLIST_SAVED.equals(action) &&
                    BROADCAST_ACTION_PLAYLIST_ERROR.equals(action))
            {
                String stringValue = intent.getStringExtra(EXTRA_STATUS);

                if (stringValue != null)
                {
                    PlaylistStatus status;

                    // The status extra must hold a PlaylistStatus constant name. valueOf throws
                    // IllegalArgumentException for any other non-null string. Only expanding
                    // errors stop the refresh spinner.
                    status = PlaylistStatus.valueOf(stringValue);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and RINGTONE_ERROR broadcasts from
     * SetRingtoneService; both actions are matched and neither changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (BROADCAST_ACTION_RINGTONE_SET.equals(action))
            {
            }

            else if (BROADCAST_ACTION_RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * These views are looked up lazily and cached; onStop nulls trackTitleView and seekBar so they
     * are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * -1 means unset; onCreate replaces it with the default from AppColors.
     */
    int accentColor = -1;

    /**
     * The second set of context-menu groups starts above this base, 11 to 19, so it cannot collide
     * with groups 1 to 6.
     */
    private static final int CTX_GROUP_BASE = 10;

    /**
     * The ids passed to menu.add in onCreateContextMenu; onContextItemSelected switches on the
     * same values.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_DOWNLOAD_AND_PLAY = CTX_GROUP_BASE + 1;
    private static final int GROUP_DOWNLOAD = CTX_GROUP_BASE + 2;
    private static final int GROUP_CANCEL_DOWNLOAD = CTX_GROUP_BASE + 3;
    private static final int GROUP_PLAY = CTX_GROUP_BASE + 4;
    private static final int GROUP_RESUME = CTX_GROUP_BASE + 5;
    private static final int GROUP_PAUSE = CTX_GROUP_BASE + 6;
    private static final int GROUP_STOP = CTX_GROUP_BASE + 7;
    private static final int GROUP_RESTART = CTX_GROUP_BASE + 8;
    private static final int GROUP_CLEAR_OFFLINE = CTX_GROUP_BASE + 9;

    /**
     * Starting tints until applyToolbarTheme assigns theme-based ones.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set when the cache connection connects and cleared on disconnect or in onStop.
     */
    private boolean cacheBound;

    /**
     * Moves the seek bar and current time to the service position, then reschedules itself after
     * 1000 ms while the service reports playing. It stops when playback stops, when the service is
     * gone or when seekBar is null after onStop.
     */
    private Runnable progressTicker = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int time = audioService.getPosition();

                    if (time != -1)
                    {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    }

                    else
                    {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000);
                }
            }
        }
    };

    /**
     * The REQ_SET values are both permission request codes and sound-type selectors;
     * REQ_WRITE_SETTINGS is the separate activity-result code for the settings screen, so the two
     * callbacks never see the same code.
     */
    private static final int REQ_SET_RINGTONE = 1;
    private static final int REQ_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_SET_ALARM_SOUND = 3;
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * -1 in both pending fields means no request is in flight; every exit of the permission flow
     * resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * These flags gate both the context-menu entries and their handlers; share and
     * share-in-action-bar start disabled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;
    private Toast toast = null;

    /**
     * Hands the current playlist to the manager through its static setPlaylist, then starts the
     * SAVE action on this activity's playlist file. The PLAYLIST_SAVED broadcast that follows is
     * ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent(ACTION_SAVE_PLAYLIST, null,
                this, Audio230312_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, Audio230312_PLAYLIST_FILENAME);
        Audio230312_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int autoPlayDisplayRotation = -1;

    /**
     * Visibility the next blink will apply; it flips each tick, so the label alternates between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the current-time view. stopBlinker makes the view visible again so it is
     * not left hidden by the last tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(
                        blinkVisible ?
                                View.VISIBLE :
                                View.INVISIBLE);

                blinkVisible = ! blinkVisible;
            }
        }
    });

    // ------------==============< Constants >==============------------

    /**
     * Dialog to show track information.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Keys used in the preferences.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * The list index, player state and current track go to the activity-private preferences, while
     * the repeat and playlist modes go to the named AUDIO_PLAYER_PREFERENCES file.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Name of file used by PlaylistManager for playlist data.
     */
    private static final String Audio230312_PLAYLIST_FILENAME = "Audio230312_playlist.json";
    /**
     * Passed to the cache service's requestSave when it connects.
     */
    private static final String Audio230312_CACHE_FILENAME = "Audio230312_cache.dat";
    /**
     * Used as playlistId by every Playlist.PlaylistExpander in this activity, so resource, load and expand
     * paths carry the same id.
     */
    private static final String Audio230312_PLAYLIST_ID = "Audio230312/playlist_712534_617121_230312";

    /**
     * Name of the shared preferences file opened by getPrefs; it holds the shuffle and repeat
     * modes.
     */
    private static final String AUDIO_PLAYER_PREFERENCES = "com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity";

    /**
     * The manager actions, extras and broadcasts must match the strings
     * Audio230312_PlaylistManager uses, or intents and results would not be recognised.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.action.SAVE";

    private static final String EXTRA_FILENAME = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230312.PlaylistManager.broadcast.ERROR";

    /**
     * Action on the bind intent that onStart sends to AudioService.
     */
    private static final String ACTION_AUDIO_START = "com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE";

    /**
     * Broadcasts from the audio service registered in onStart; AudioServiceReceiver handles them.
     */
    private static final String BROADCAST_ACTION_STATE_CHANGED = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED";
    private static final String BROADCAST_ACTION_NOW_PLAYING_TEXT_CHANGED = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ACTION_POSITION_CHANGED = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ACTION_TRACK_CHANGED = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ACTION_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR";

    /**
     * Intent actions used when the cache service is not bound, so download and delete requests
     * still reach it as started-service intents.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY";

    /**
     * Extras for SetRingtoneService and the broadcasts it sends back to SetRingtoneReceiver.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_ACTION_RINGTONE_SET = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ACTION_RINGTONE_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR";
}
