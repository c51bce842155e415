/*
 * Drives a playlist screen: it lists tracks in a RecyclerView, binds to AudioService for playback
 * and AudioCacheService for cache bookkeeping, and lets the user play, pause, skip, seek, change
 * shuffle and repeat, view track details, share, or set a track as ringtone, notification or alarm
 * sound. The playlist is either built directly from resource arrays or requested from
 * Audio230286_PlaylistManager through load, expand and save intents. The manager's broadcasts,
 * handled by PlaylistManagerReceiver, install the result, hand it to the service and redraw the
 * list. onStart binds both services and registers the receivers, and onStop saves the playlist and
 * undoes the bindings and registrations. Playback broadcasts and a one-second seek updater keep
 * the controls current while the service plays this activity's playlist, and pendingRequest with
 * pendingIndex carry a chosen row through the permission screens until setAsRingtone runs.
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
 * The activity is its own click listener for the transport and mode buttons, and its own row-click
 * and context-menu listener for PlaylistAdapter, so setupRecycler passes this three times when
 * building the adapter.
 */
public class Audio230286 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Broadcast actions the playlist manager sends back; onStart builds the
     * PlaylistManagerReceiver filter from these same constants, so a renamed action must change in
     * both places or the receiver stops hearing it.
     */
    private static final String PlaylistManagerReceiver_PLAYLIST_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManagerReceiver_PLAYLIST_NOT_LOADED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PlaylistManagerReceiver_PLAYLIST_EXPANDED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PlaylistManagerReceiver_PLAYLIST_SAVED = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PlaylistManagerReceiver_ERROR = "com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.broadcast.ERROR";

    /**
     * Receives the ringtone-setting service's RINGTONE_SET and ERROR broadcasts; onStart registers
     * it only when the field is null and onStop unregisters it and clears the field.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            ;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns the playlist manager's results into screen state: a loaded or expanded playlist
     * replaces the field and is pushed to the service, a failed load falls back to expanding from
     * resources, and expand errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            ;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // A LOADED result installs the saved playlist, and a NOT_LOADED result starts a fresh
            // expand from the resource arrays, which later comes back as EXPANDED or ERROR.
            if (PlaylistManagerReceiver_PLAYLIST_LOADED.equals(action))
            {
                // sameAsService is worked out before the playlist field is replaced, because it
                // compares the service's playlist with the old one. It is false when there is no
                // service, or when the service holds a playlist that does not match; a service
                // with no playlist counts as the same. Because of the null case, the block below
                // that dereferences audioService only runs with a bound service.
                boolean sameAsService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    sameAsService = false;
                // The modes are read from shared preferences before the swap and written onto the
                // loaded playlist, so the user's saved shuffle and repeat choices win over
                // whatever the stored file contained.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist travels through a static holder on the manager rather than
                // in the intent; when that holder is null the whole broadcast is ignored and the
                // current playlist stays.
                final Playlist playlist1 = Audio230286_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is synced first so it keeps its current track,
                    // then the adapter gets the new list, the mode icons refresh, and the playlist
                    // is saved again with the modes just applied.
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    setPlayModeUi();
                    persistPlaylist();
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateSeekBar();
                    updateSeekBar();
                    isSeekBarDebugEnabled();
                    // A service paused on this playlist restarts the blinking of the current-time
                    // label, which the Playing, Preparing and Stopped branches of
                    // AudioServiceReceiver stop again.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                    shouldAutoPlay();
                }
            }
            else if (PlaylistManagerReceiver_PLAYLIST_NOT_LOADED.equals(action))
                startPlaylistExpand();
            else if(PlaylistManagerReceiver_PLAYLIST_EXPANDED.equals(action))
            {
                // The EXPANDED path repeats the LOADED steps but skips persistPlaylist, because
                // startPlaylistExpand already asked the manager to save after expanding.
                boolean sameAsService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    sameAsService = false;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist1 = Audio230286_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    setPlayModeUi();
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldAutoPlay();
                }
                // The spinner is collapsed outside the null check, so it stops even when the
                // expand produced no playlist.
                hideRefreshProgress();
            }
            else if(PlaylistManagerReceiver_PLAYLIST_SAVED.equals(action))
                ;
            else if(PlaylistManagerReceiver_ERROR.equals(action))
            {
                // The status extra carries the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name, and a missing extra skips the
                // switch.
                String statusMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");
                if (statusMessage != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
                    switch(playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        // Only expand errors collapse the spinner, since startPlaylistExpand is
                        // the path in this class that shows it; load and save errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            ;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            shouldAutoPlay();
        }
    }

    /**
     * Updates the controls from AudioService broadcasts for state, position, now-playing text,
     * track change and errors; onStart registers it and onStop removes it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            ;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Every broadcast is dropped when the service is absent or playing a playlist that
            // does not match this one, so another screen's playback never moves this seek bar or
            // title.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name; a missing or unknown name makes valueOf
                // throw, since the switch has no guard before it.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch(playbackState)
                {
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }

                    // Playing refreshes the seek bar, which also schedules the one-second
                    // seekUpdater, then stops the blink. setVisibility(VISIBLE) follows stop()
                    // because the timer may halt in its hidden phase and leave the time invisible.
                    case Playing:
                    {
                        shouldUpdateSeekBar();
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Preparing shows the service's now-playing text and the pause button while
                    // the track loads, and resets progress and time to zero so the previous
                    // track's position does not linger.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    // onStop clears seekBar, so a Stopped broadcast arriving afterwards looks the
                    // view up again before resetting it to zero.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it is null or already shows the
                        // no-track text, so the no-track message survives a stop.
                        if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
                            ;
                        else
                            setTrackTitle("");
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                // After any state change the whole list is redrawn so each row's play indicator
                // follows the service; recyclerView is assigned in onCreate and is dereferenced
                // here without a check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION uses the same units as the seek bar maximum that updateSeekBar
                    // takes from getDuration, so the value is applied directly; a missing extra
                    // defaults to 0, shown as 0:00.
                    int seekPosition = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                    isSeekBarDebugEnabled();
            }
            else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                shouldShowNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no-track string. Non-empty text is blanked
                // while the service is stopped and the title shows something other than no-track,
                // which keeps this in step with the Stopped branch's blank title.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            }
            else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action))
                ;
            else if("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the track title; an error without a message
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's per-item flags and states
     * in line with playback. The Boolean result tells onPostExecute whether any entry changed and
     * the list needs repainting. The activity field must be set before execute, since
     * doInBackground dereferences it at once.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio230286 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean repainted = false;
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.cacheService != null))
            {
                // Both cache preferences are read once per run, so a setting changed mid-pass
                // takes effect on the next run.
                boolean shouldRemoveUnused = CachePreferences.isCacheEnabled();
                boolean shouldDownloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so the matches calls below never receive null and no row
                    // counts as current.
                    boolean isSamePlaylist = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before every item, so the cancel(true) in onStop ends
                    // the loop at the next row instead of finishing the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A flagged entry keeps its flag only when removing unused files
                                // is enabled and the file really exists on disk; otherwise the
                                // flag is cleared and a repaint is requested.
                                if (cacheItem.flagged)
                                {
                                    boolean mightRemove = shouldRemoveUnused && isFileCached(activity, url);
                                    if (!mightRemove)
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        repainted = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream, because a live
                                // stream cannot be stored as a file.
                                if (shouldDownloadQueued && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive())
                                    {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is reset to STOPPED, so at most the
                                    // current row shows an active state after the pass.
                                    if (!isSamePlaylist || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        repainted = true;
                                    }
                                }
                            }
                            // The current item's state comes from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. This runs whether or
                            // not the cache contained the url, so the current item is always
                            // updated.
                            if (isSamePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    repainted = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    repainted = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the flag cleanup runs, because no item
                    // can be called current.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.flagged)
                                {
                                    boolean mightRemove = shouldRemoveUnused && isFileCached(activity, url);
                                    if (!mightRemove)
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        repainted = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(repainted);
        }

        @Override
        protected final void onCancelled()
        {
            ;
        }

        /**
         * The changed flag is unboxed only when the task was not cancelled, and the adapter is
         * redrawn only if some entry changed, avoiding a needless full repaint.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Constant flags; most callers ignore the result.
    private static boolean shouldUpdateSeekBar()
    {
        return true;
    }

    private static boolean isSeekBarDebugEnabled()
    {
        return false;
    }

    private static boolean shouldShowNowPlayingText()
    {
        return true;
    }

    private static boolean shouldAutoPlay()
    {
        return false;
    }

    /**
     * pendingRequest and pendingIndex are stored first because the rationale dialog and
     * onRequestPermissionsResult read them later instead of the arguments. If the permission is
     * already granted, the chosen sound type is set at once and the pending state cleared.
     * Example: savePending 2 with index 5 and permission held calls setAsRingtone(5,
     * TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int savePending, int position)
    {
        pendingRequest = savePending;
        pendingIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, the request is deferred behind a confirm
            // dialog; OK requests the permission, while Cancel, any other button or dismissal
            // resets both pending fields to -1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is the pending code (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio230286.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    }

                                    default:
                                    {
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, savePending);
        }
        else
        {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
            // sets nothing, but the pending fields are still reset afterwards.
            switch(savePending)
            {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case PERMISSION_REQUEST_CODE_ALARM:
                {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
     * the outcome arrives later as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.action.LOAD", null, this, Audio230286_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Writing system settings needs a runtime grant only from API 23 (M); earlier versions report
     * true, so the write-settings screen is skipped there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Builds the two managed dialogs. The track-info view is kept in trackInfoView because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position. The progress
     * dialog's cancel stops the running lookup and removes the dialog, so it is rebuilt fresh and
     * onPrepareDialog starts a new lookup next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflated with a null parent because it becomes the dialog's content view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                              {
                                  @Override
                                  public final void onClick(DialogInterface dialog, int which)
                                  {
                                      showingTrackInfo = false;
                                  }
                              })
                              .setOnCancelListener(new DialogInterface.OnCancelListener()
                              {
                                  @Override
                                  public final void onCancel(DialogInterface dialog)
                                  {
                                      showingTrackInfo = false;
                                  }
                              })
                              .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // removeDialog runs only when a lookup task exists, so cancelling with no
                        // task leaves the dialog cached.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reports whether html is non-null and differs from lastBadHtml. Example: with lastBadHtml
     * null, any non-null uri gives true; a uri equal to lastBadHtml gives false.
     */
    private boolean isChanged(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share text for a track. With a title, the artist, album and year present are
     * added in brackets, comma separated, then the uri if the item has one; without a title, the
     * uri alone is used. Example: title Song, artist A, no album, year 2001, no url gives Song (A,
     * 2001). The result is always wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem audioItem)
    {
        String name = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket is added only when at least one of artist, album or year is
                // non-empty, so a bare title never gets empty brackets.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (audioItem.hasUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                name = title;
            }
            else
            {
                // An item with no title falls back to its uri, and to an empty name when that is
                // empty too.
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                    name = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Shows the track-info dialog from a lookup result. infoTask and trackInfoItem are cleared
     * first so no lookup counts as pending. The work is posted to the activity's handler because
     * lookup listeners may be called off the main thread, and it must touch dialogs and views.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 iceCastTrackInfo)
    {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String aol = System.getProperty("line.separator");
                    String shoutCast = "";
                    // The comparison is by reference against the TrackInfo2.empty() instance, so
                    // null or that instance leaves only the item's own title and no stream
                    // section.
                    if ((iceCastTrackInfo != null) && (iceCastTrackInfo != TrackInfo2.empty()))
                    {
                        if (iceCastTrackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + aol + aol + iceCastTrackInfo.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;
                        // A non-zero status picks the online string; listener counts, peak,
                        // maximum and bitrate follow, each on its own line.
                        shoutCast = getString(iceCastTrackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    aol +
                                    getString(R.string.metadata_current_listeners,
                                              iceCastTrackInfo.currentListeners,
                                              iceCastTrackInfo.uniqueListeners) +
                                    aol +
                                    getString(R.string.metadata_peak_listeners,
                                              iceCastTrackInfo.peakListeners) +
                                    aol +
                                    getString(R.string.metadata_max_listeners,
                                              iceCastTrackInfo.maxListeners) +
                                    aol +
                                    getString(R.string.metadata_bitrate,
                                              iceCastTrackInfo.bitrate);
                    }
                    else
                        trackInfoTitle = audioItem.title;
                    // Artist, album and year are blanked because stream metadata does not fill
                    // them. onPrepareDialog then hides those sections, and showDialog triggers it
                    // to read these fields.
                    trackInfoShoutcast = shoutCast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only when a cache service is bound, the uri is non-empty and the file at the cache path
     * exists on disk.
     */
    private static boolean isFileCached(Audio230286 activity, String internetUri)
    {
        boolean rc = false;
        if ((activity.cacheService != null) && (internetUri != null) && (internetUri.length() > 0))
        {
            String path = activity.cacheService.getFilePath(internetUri);
            if (new File(path).exists())
                rc = true;
        }
        return rc;
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // isEqualTo compares the service's playlist with the activity's current field, not
                // the new one. When they differ, the current track position is carried over to the
                // new playlist.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service busy with a playlist unrelated to the new one is left untouched;
                    // this return skips setPlaylist entirely.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    // The service's saved index is reused when it still names the service's
                    // current item; otherwise the item is looked up in the new playlist by
                    // identity and then by uri. Example: a saved index of 3 that no longer names
                    // the current item, found at 4, makes 4 current.
                    if ((savedIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            savedIndex = newPlaylist.indexOf(audioItem);
                            if (savedIndex == -1)
                                savedIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                            savedIndex = -1;
                    }
                    // An index of -1 or out of range is dropped, leaving the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(savedIndex))
                        newPlaylist.setCurrentIndex(savedIndex);
                }
                // The service's playback state is copied onto the new playlist, so rows and
                // savePrefs report what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up with the new playlist here, with startIndex reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the icon, then commits it to the
     * named preferences file that getRepeatMode reads; commit writes synchronously, so the next
     * read already sees it. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(MODE_REPEAT, repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon tinted, ALL_TRACKS the plain
     * icon tinted; a null view does nothing.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                }

                // An unexpected mode is drawn like OFF and returns early, skipping the shared tint
                // below.
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the shuffle mode on both playlists and shuffles them when shuffle is chosen, then
     * refreshes the icon, commits the choice to preferences and shows the optional toast. Choosing
     * SEQUENTIAL does not restore any earlier order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service playlist is shuffled only when it is not already in the activity
                // playlist's order, so a list just shuffled above is not shuffled a second time.
                // With no activity playlist it is always shuffled.
                boolean shouldShuffle = (playlist != null) ? !audioServicePlaylist.hasSameOrder(playlist) : true;
                if (shouldShuffle)
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(MODE_PLAYLIST, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * SEQUENTIAL resets the drawable and dims it, SHUFFLE only tints the current drawable, and any
     * other value dims and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = tintColor;
                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. A placeholder playlist
     * with the id, saved modes and this class name is set as the manager's current playlist before
     * the service starts. The result comes back as an EXPANDED or ERROR broadcast.
     */
    private void startPlaylistExpand()
    {
        final Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio230286_PlaylistManager.class);
        // builder.id, source, modes and className must be set before build(), since build reads
        // them.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        String id = ID;
        builder.id = id;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        builder.repeatMode = repeatMode;
        String classNameWrapper = getClass().getName();
        builder.className = classNameWrapper;
        Playlist playlistWrapper = builder.build();
        // The manager receives the placeholder through this static setter, so it has to happen
        // before startService.
        Audio230286_PlaylistManager.setCurrentPlaylist(playlistWrapper);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID", R.array.Audio230286_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio230286_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio230286_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio230286_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // SAVE_AFTER_EXPANDING makes the manager store the result itself, which is why the
        // EXPANDED handler does not call persistPlaylist.
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * True only when the service is bound, a playlist exists and it matches the service's
     * playlist; the receivers, controls and seek bar gate on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Colors the control panel. A textColor of -1 means take the text color from the toolbar
     * theme, and with no toolbar theme tintColor keeps its current value. dimColor is derived from
     * tintColor. Buttons and times get the tint, while the shuffle and repeat indicators get the
     * dim color until their update methods re-tint them.
     */
    private void applyColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = textColor;
            }
        }
        else
            tintColor = textColor;
        dimColor = tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(tintColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(tintColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(tintColor);
    }

    /**
     * Saves the current playlist through the manager. The intent carries only the filename, so the
     * playlist itself goes through the static setter, which must run before startService.
     */
    private void persistPlaylist()
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230286.PlaylistManager.action.SAVE", null, this, Audio230286_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio230286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One Toast is created lazily and reused, so rapid mode toggles replace the text instead of
     * queueing several toasts.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns audio_event, the lower-cased type name plus _event; callers discard the result.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The spinner lives in the refresh menu item's action view. When the menu is not built yet,
     * the flag defers it, and onCreateOptionsMenu starts it once refreshItem exists. The flag is
     * also kept across rotation in instance state.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the item exists and clears the deferred flag, so a later menu
     * rebuild does not restart it.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Writes the first fully visible row to the activity's own preferences, plus the playlist's
     * playback state and current index. This file is separate from the getPrefs file that holds
     * the modes. setupRecycler reads the row back to restore the scroll.
     */
    private void savePrefs()
    {
        if (layoutManager != null)
        {
            SharedPreferences prefs;
            SharedPreferences.Editor editor;
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, such
            // as with an empty list; it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(MODE_LIST, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(MODE_PLAYER, playlist.playbackState.name());
                        editor.putInt(MODE_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named, private preferences file shared by the shuffle and repeat modes, unlike
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout is set up by the base onCreate, so every findViewById below depends on it
        // having run first.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio230286_activity_title);
        // The control panel is inflated from a stub. setInflatedId(NO_ID) keeps the id declared in
        // the inflated layout, which onToolbarSwatchReady later looks up as music_controls.
        ViewStub controlPanel = (ViewStub) findViewById(R.id.music_controls);
        if (controlPanel != null)
        {
            controlPanel.setLayoutResource(R.layout.music_controls);
            controlPanel.setInflatedId(View.NO_ID);
            Object object = controlPanel.inflate();
            if (object == null)
                controlPanel.setVisibility(View.GONE);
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
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, because it is dereferenced without a check here
        // and in several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // defaultColor starts at -1 from the constructor, so the default color is resolved once
        // per instance.
        if (defaultColor == -1)
            defaultColor = AppColors.getDefaultColor(this);
        boolean getTrackInfoAfterExpand = false;
        if (savedInstanceState != null)
        {
            // Restores the track-info state saved by onSaveInstanceState. A saved trackInfoItem
            // means a lookup was still running, so it is requested again after the playlist
            // arrives.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_TRACK_INFO);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null)
                getTrackInfoAfterExpand = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_REFRESH_ACTION_ICON);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION_ICON);
            playlistIsExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // pendingInit is true only on a fresh launch, so the automatic start of track 0 in
        // setupRecycler or onServiceConnected happens once and not after a rotation.
        pendingInit = (savedInstanceState == null) ? true : false;
        // If the manager is idle, an expandable playlist is requested from the saved file and a
        // fixed one is built here at once. If the manager is already busy, its broadcast will
        // deliver the playlist.
        if (!Audio230286_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio230286_track_types, R.array.Audio230286_track_files);
            if (playlistIsExpandable)
            {
                // 86400000 ms is one day. The age drops to 0 when track info is open or pending,
                // and the refresh action is enabled for expandable playlists.
                long maxAge = 86400000L;
                if (showingTrackInfo || getTrackInfoAfterExpand)
                    maxAge = 0;
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown straight away; the refresh action stays off unless restored as
                // on.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                String id = ID;
                builder.id = id;
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio230286_track_files,
                        R.array.Audio230286_track_titles,
                        R.array.Audio230286_track_descriptions,
                        R.array.Audio230286_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                resourceBuilder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                resourceBuilder.repeatMode = repeatMode;
                String classNameWrapper = getClass().getName();
                resourceBuilder.className = classNameWrapper;
                playlist = resourceBuilder.build();
                setupRecycler();
            }
        }
        else
        {
            // On a fresh launch expandability is worked out again to decide on the refresh action;
            // a restart after rotation keeps the restored flags. An expand in progress brings back
            // the spinner.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio230286_track_types, R.array.Audio230286_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio230286_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 tells applyColors to take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    /**
     * Uses the audio_main layout, which must provide the recycler, seek bar, time labels and
     * control stub that onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio230286_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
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
     * The share item becomes an always-shown action only when showShareAction is set, which the
     * constructor sets to false, and is removed otherwise. The refresh item is kept and remembered
     * only when needRefreshAction is set, and a deferred spinner request starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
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
                showRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Saves the scroll row and track state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePrefs();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields under the keys onCreate reads back. trackInfoItem is saved only
     * while a lookup is pending, and the dialog's scroll offset is read live from its view only
     * while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        outState.putString(STATE_LAST_BAD_TRACK_INFO, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_ACTION_ICON, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION_ICON, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the three receivers. serviceBinding marks a bind in
     * flight, so a second onStart before onServiceConnected does not bind twice. Receivers are
     * created only when their field is null, which onStop restores.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound without a start action; cacheConnection sets cacheBound when
        // it connects.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(PlaylistManagerReceiver_PLAYLIST_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(PlaylistManagerReceiver_PLAYLIST_SAVED);
            intentFilter.addAction(PlaylistManagerReceiver_PLAYLIST_EXPANDED);
            intentFilter.addAction(PlaylistManagerReceiver_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
        // With the service usually not connected yet, this mostly disables the seek bar;
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding it. The status task is cancelled, both services unbound, the receivers
     * unregistered, and cached views cleared so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistIsExpandable)
        {
            boolean saved = Audio230286_PlaylistManager.isSavingOrExpanding(this);
            if (!saved)
                persistPlaylist();
        }
        if (statusTask != null)
        {
            statusTask.cancel(true);
            statusTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Clearing trackTitleView also makes the next updateSeekBar re-read the now-playing text.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * blinkTimer is created at construction, so it can be stopped without a check. A running
     * lookup is cancelled and the service reference dropped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinkTimer.stop();
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * On return from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED starts a new expand, SAVED reloads with a one-day maximum
     * age, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio230286_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
        ;
    }

    /**
     * A color of -1 means no swatch, so the control panel keeps its background; textColor goes to
     * applyColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null)
                controlsPanel.setBackgroundColor(toolbarColor);
        }
        applyColors(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the return from the system write-settings screen. The grant is checked directly
     * rather than from resultCode. If granted and a request is pending, the flow continues to the
     * storage permission; if not, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
            {
                boolean granted = canWriteSettings();
                if (granted)
                {
                    if ((pendingRequest != -1) && (pendingIndex != -1))
                        requestStoragePermission(pendingRequest, pendingIndex);
                }
                else
                {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
                break;
            }

            default:
            {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The current-time view is looked up lazily and cached, so calls made before the layout is
     * ready are skipped without failing.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is set even when the view is missing, so the title survives in instance state and
     * the Stopped and now-playing checks can compare against it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getTypeName(int type)
    {
        int resId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Reports a phone unless a TelephonyManager exists and says the phone type is NONE; a missing
     * manager counts as a phone.
     */
    private boolean hasPhone()
    {
        boolean rc = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                rc = false;
        return rc;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type, that the device has a phone. The
     * first failure shows a long toast. Otherwise the ringtone service is started with the item,
     * the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    // Live streams cannot be saved as a sound file, so they are refused for every
                    // type.
                    boolean isStream = audioItem.type.isLive();
                    if (isStream)
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's current index even when no adapter or service exists. With both
     * present, it hands the playlist to the service with autoplay off and starts playback of the
     * given index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", index);
            startService(intent);
            // trackTitleView is cleared so the next updateSeekBar sees it as null and re-reads the
            // now-playing text from the service.
            trackTitleView = null;
            // When the service is not bound, the same play intent is also used to bind, and
            // onServiceConnected refreshes the seek bar, so the return skips it here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears it. It is enabled only while
     * the service plays this playlist, otherwise it is greyed out.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // With a prepared player the bar's maximum is the duration and its progress is the
            // position. -1 from either is shown as 0:00, for example a stream without a known
            // length. While playing, seekUpdater is scheduled one second later.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    int position;
                    String formattedTime;
                    // The title is taken from the service only when the cached view is null: on
                    // first use, after onStop, or after playTrack cleared it.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        formattedTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        formattedTime = "0:00";
                    }
                    setCurrentTime(formattedTime);
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        formattedTime = TimeFormatter.format(duration);
                    }
                    else
                    {
                        formattedTime = "0:00";
                    }
                    setTotalTime(formattedTime);
                    boolean playing = audioService.isPlaying();
                    if (playing)
                    {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. It seeks only for user drags,
                // and only when this playlist is still the one playing, while the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                        ;
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                        ;
                    }
                });
                boolean flag = audioService.isPlaying();
                updatePlayPauseButtons(flag);
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setPlayModeUi()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The stored name wins and defaults to SEQUENTIAL when absent, so the fallbacks below apply
     * only when no preferences object is available. A stored name that is no longer a constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString(MODE_PLAYLIST, Playlist.ShuffleMode.SEQUENTIAL.name());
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
     * Same lookup as getShuffleMode for repeat, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString(MODE_REPEAT, Playlist.RepeatMode.OFF.name());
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
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this playlist, so another screen's playback leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * row. On a fresh launch, once both the playlist and the service exist, track 0 starts when
     * the service is stopped or paused on another playlist. pendingInit is then cleared, so this
     * and onServiceConnected start playback at most once between them.
     */
    private void setupRecycler()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                              R.layout.audio_list_row_audio230286);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt(MODE_LIST, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (pendingInit && (playlist != null) && (audioService != null))
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                pendingInit = false;
            }
        }
    }

    /**
     * goto_current_track only shows a toast, refresh saves the scroll and re-expands, and repeat
     * items need a playlist. The shuffle items leave rc false, so they are also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rc = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            }

            case R.id.refresh:
            {
                savePrefs();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                rc = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                }
                break;
            }

            // Share prefers the service's now-playing text and current uri. It falls back to the
            // playlist's current item, and finally to the listening_to string with the app label.
            case R.id.share:
            {
                String text = "";
                if ((audioService != null) && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = buildTrackText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to,
                                     AppColors.getLabel(this, defaultColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                rc = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                rc = true;
                break;
            }

            default:
            {
                break;
            }
        }
        if (!rc)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Checks the shuffle and repeat sub-items that match the stored modes each time the menu
     * opens; repeat defaults to the off item for OFF or any unknown mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode playlistMode = getRepeatMode();
                switch (playlistMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and plays its current
     * index. Prev and next send service actions only while this playlist is playing; otherwise
     * they just move the playlist's own cursor and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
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
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.prev)
            {
                // When isPlayingThisPlaylist is true the service is non-null, so the else branch
                // below can use audioService directly.
                if (!isPlayingThisPlaylist())
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.next)
            {
                if (!isPlayingThisPlaylist())
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode playlistMode = getRepeatMode();
                switch (playlistMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative indexes, such as a row with no position, are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The item id carries the row index, which onContextItemSelected reads back. The
     * ringtone entry is offered only on devices with a phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            if (showRingtone && hasPhone())
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (showNotification)
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarm)
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (showShare)
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row index. Groups 1 to 3 first pass through the write-settings grant and
     * then the storage permission; group 4 shares; groups 11 to 19 act on the cache or playback of
     * that row; group 6 opens track info. Every handled path returns true, and an unknown group
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;
                boolean refreshList = false;
                outer:
                switch (groupId)
                {
                    // set as ringtone
                    case 1:
                    {
                        if (showRingtone)
                        {
                            // Without the write-settings grant the system settings screen is
                            // requested first; onActivityResult then resumes with the same pending
                            // code and row.
                            if (canWriteSettings())
                                requestStoragePermission(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                            else
                                requestWriteSettings(PERMISSION_REQUEST_CODE_RINGTONE, itemId);
                            return true;
                        }
                        break;
                    }

                    // set as notification sound
                    case 2:
                    {
                        if (showNotification)
                        {
                            if (canWriteSettings())
                                requestStoragePermission(PERMISSION_REQUEST_CODE_NOTIFICATION, itemId);
                            else
                                requestWriteSettings(PERMISSION_REQUEST_CODE_NOTIFICATION, itemId);
                            return true;
                        }
                        break;
                    }

                    // set as alarm sound
                    case 3:
                    {
                        if (showAlarm)
                        {
                            if (canWriteSettings())
                                requestStoragePermission(PERMISSION_REQUEST_CODE_ALARM, itemId);
                            else
                                requestWriteSettings(PERMISSION_REQUEST_CODE_ALARM, itemId);
                            return true;
                        }
                        break;
                    }

                    // share
                    case 4:
                    {
                        if (showShare)
                        {
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null)
                                {
                                    String text = buildTrackText(audioItem);
                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to,
                                                         AppColors.getLabel(this, defaultColor));
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (intent != null)
                            {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }

                    default:
                    {
                        switch (groupId)
                        {
                            // download to cache and play
                            case 11:
                            {
                                // With a bound cache service, the download is asked for directly,
                                // passing true as the last argument where case 12 passes false.
                                // Otherwise a DOWNLOAD intent with AUTOPLAY true is sent to the
                                // service. Items that are live or not cacheable fall through to
                                // break outer.
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheService.download(audioItem.uri, false, true);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                                                           null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                                                audioItem.uri);
                                        downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                                                true);
                                        startService(downloadIntent);
                                        break;
                                    }
                                }
                                break outer;
                            }

                            // download to cache
                            case 12:
                            {
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive())
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheService.download(audioItem.uri, false, false);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                                                           null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                                                audioItem.uri);
                                        downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY",
                                                                false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            // cancel download
                            case 13:
                            {
                                if ((playlist != null) && (cacheService != null))
                                {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null)
                                    {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            // play
                            case 14:
                            case 15:
                            {
                                playTrack(itemId);
                                break;
                            }

                            // pause
                            case 16:
                            {
                                // Pause and stop act only when the service plays this playlist and
                                // the row is playable, so a context menu on a stale list cannot
                                // stop another screen's audio.
                                if ((audioService != null) && (playlist != null)
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }

                            // stop
                            case 17:
                            {
                                if ((audioService != null) && (playlist != null)
                                        && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break outer;
                            }

                            // reset version
                            case 18:
                            {
                                // Resets the row's stored version to 0. When it is this playlist's
                                // playable row, the service also seeks to the start. The list is
                                // redrawn only when a version was reset.
                                if ((audioService != null) && (playlist != null))
                                {
                                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId))
                                    {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null)
                                            cacheService.setItemVersion(playlist.getUri(itemId), 0);
                                        refreshList = true;
                                    }
                                    else if (cacheService != null)
                                    {
                                        cacheService.setItemVersion(playlist.getUri(itemId), 0);
                                        refreshList = true;
                                    }
                                    if (refreshList)
                                    {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;
                            }

                            // delete cached file
                            case 19:
                            {
                                // A bound cache service deletes the file directly; otherwise a
                                // DELETE intent with the uri is sent to the service.
                                if (playlist != null)
                                {
                                    AudioItem audioItem = playlist.getItem(itemId);
                                    if (audioItem != null)
                                    {
                                        if (cacheService != null)
                                        {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            default:
                            {
                                return super.onContextItemSelected(item);
                            }
                        }
                        // Reached only after the inner switch breaks, for example from play or a
                        // direct download.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (playlist != null)
            {
                // Stores the row's item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual lookup.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * DIALOG_TRACK_INFO fills the stored view from the trackInfo fields, hiding each optional
     * section whose text is empty. DIALOG_GETTING_TRACK_INFO starts a lookup for trackInfoItem,
     * picking a stream, asset or file task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView yearText;
                    TextView shoutcastText;
                    TextView descriptionText;
                    View descriptionLine;
                    View descriptionHeading;
                    View shoutcastLine;
                    View shoutcastHeading;
                    View yearLine;
                    View yearHeading;
                    View albumLine;
                    View albumHeading;
                    View artistLine;
                    View artistHeading;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            title = trackInfoTitle;
                        else
                            title = getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text view; all
                    // three are shown or hidden together so no stray heading remains.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is restored in a posted runnable, after the dialog
                                // lays out its text, since scrolling before layout has no content
                                // to move.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // With no item to look up, the dialog is removed through a posted runnable, after
                // this prepare call has returned.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                else if (audioItem.type.isLive())
                {
                    // For a live stream, isChanged is false when its uri equals lastBadHtml, and
                    // then the dialog shows without stream metadata instead of running a fetch.
                    boolean changed = isChanged(audioItem.uri);
                    if (!changed)
                        showTrackInfo(audioItem, TrackInfo2.empty());
                    else
                    {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfo(TrackInfo2 trackInfo2)
                            {
                                showTrackInfo(audioItem, trackInfo2);
                            }
                        };
                        // The running task is kept in infoTask so cancelling the progress dialog,
                        // or onDestroy, can cancel it.
                        StreamMetadataTask remoteTask = new StreamMetadataTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {audioItem.uri});
                    }
                }
                else
                {
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo2 trackInfo)
                        {
                            // The pending state is cleared before the result dialog shows, so
                            // cancelling or saving state afterwards does not restart the lookup.
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            // An untagged title is the item's own, as the description is.
                            trackInfoTitle = (trackInfo.title != null) ? trackInfo.title : audioItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = trackInfo.artist;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoYear = trackInfo.year;
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public final void onTrackInfoError(String item, Exception e)
                        {
                            // A failed lookup shows the item's own title and description.
                            showTrackInfo(audioItem, null);
                        }
                    };
                    // Asset names are resolved inside the playlist folder when it is set. Example:
                    // folder music and uri a.mp3 open music/a.mp3, while a null or empty folder
                    // opens the uri alone.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try
                        {
                            String assetName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if ((assetFolder != null) && !"".equals(assetFolder))
                                assetName = assetFolder + "/" + assetName;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetName)});
                        } catch (IOException e)
                        {
                            // A missing asset, or one that cannot be opened as a descriptor,
                            // clears the pending lookup and removes the progress dialog, so the
                            // screen is not left waiting.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask remoteTask = new FileInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[] {audioItem.uri});
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Maps the request code back to a sound type and uses the row saved in pendingIndex. Empty
     * results or a denial set nothing, and the pending fields are reset for every code, including
     * those handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_RINGTONE:
            {
                boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSION_REQUEST_CODE_NOTIFICATION:
            {
                boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_REQUEST_CODE_ALARM:
            {
                boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the pending request, then explains why the write-settings grant is needed. OK opens
     * the system screen for this app with WRITE_SETTINGS_REQUEST, whose result arrives in
     * onActivityResult; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettings(final int savePending, final int position)
    {
        pendingRequest = savePending;
        pendingIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app alone
                                // rather than the list of all apps.
                                permissionIntent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));
                                startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST);
                                break;
                            }

                            default:
                            {
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Name of the cache file that cacheConnection asks the cache service to save under.
     */
    private static final String CACHE_FILENAME = "Audio230286_cache.dat";
    /**
     * Playlist file named in every load, expand and save intent, so all three operate on the same
     * stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio230286_playlist.json";
    /**
     * Identifier given to both playlist builders, so expanded and resource-built playlists carry
     * the same id.
     */
    private final static String ID = "Audio230286/playlist_712534_617121_230286";
    /**
     * Managed-dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the write-settings screen, kept apart from codes 1 to 3 so onActivityResult
     * cannot confuse it with a permission request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * These codes double as pendingRequest values and permission request codes;
     * requestStoragePermission and onRequestPermissionsResult both map them to RingtoneManager
     * types.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate; a renamed key must change
     * in both, or the value restores as null, false or 0.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_TRACK_INFO = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_REFRESH_ACTION_ICON = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION_ICON = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Preference keys. listIndex, currentTrack and playerState go to the activity's own file in
     * savePrefs, and the two mode keys go to the named getPrefs file.
     */
    private static final String MODE_LIST = "listIndex";
    private static final String MODE_TRACK = "currentTrack";
    private static final String MODE_PLAYER = "playerState";
    private static final String MODE_REPEAT = "REPEAT_MODE";
    private static final String MODE_PLAYLIST = "PLAYLIST_MODE";
    /**
     * The running info lookup, or null; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    volatile String lastBadHtml;
    /**
     * Non-null while a lookup is pending; it is saved with the instance state so a rotation starts
     * the lookup again.
     */
    AudioItem trackInfoItem;
    int defaultColor;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both are -1 when no ringtone request is pending; every permission and settings callback
     * resets them after use.
     */
    private int pendingRequest;
    private int pendingIndex;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlayerType playerType;
    /**
     * Replaced by playlist-manager broadcasts and, in onServiceConnected, by the service's own
     * matching playlist, after which both refer to the same object.
     */
    private Playlist playlist;
    private LoadTask cacheLoadTask;
    /**
     * Cleared in onStop and fetched again in updateSeekBar, so a null here means the view needs
     * looking up.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast;
    private AudioService audioService;
    private int tintColor;
    private int dimColor;
    /**
     * serviceBound becomes true on connection; serviceBinding is true from bindService until
     * onStop, preventing duplicate binds.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Which row context-menu entries appear; the constructor turns on ringtone, notification and
     * alarm and turns off share.
     */
    private boolean showRingtone;
    private boolean showNotification;
    private boolean showAlarm;
    private boolean showShare;
    private boolean playlistIsExpandable;
    /**
     * True only for a fresh launch until one automatic start of track 0 has been attempted.
     */
    private boolean pendingInit;
    private boolean showShareAction;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh menu item existed.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open; its OK and cancel handlers clear it.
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
    private String statusText;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private static boolean enabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 marks defaultColor and both pending fields as unset. tintColor and dimColor start at a
     * fixed color value that applyColors later replaces when the theme supplies one.
     */
    public Audio230286()
    {
        defaultColor = -1;
        pendingRequest = -1;
        pendingIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        tintColor = -536870913;
        dimColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        showRingtone = true;
        showNotification = true;
        showAlarm = true;
        showShare = false;
        showShareAction = false;
        blinkVisible = false;
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStatusTask statusTask;

    /**
     * On connection the service is taken from the binder and the seek bar refreshed. A paused
     * service restarts the time blink. Then the activity and the service settle on one playlist
     * object, and a fresh launch may start track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            isSeekBarDebugEnabled();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty matching playlist, the activity adopts that
                // object, so the adapter shows the service's order and current index. An empty or
                // missing service playlist is replaced by the activity's.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
                {
                    if (playlist.matches(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(shouldAutoPlay());
                        shouldAutoPlay();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(shouldAutoPlay());
                }
                shouldAutoPlay();
                // Same one-time automatic start as in setupRecycler; whichever of playlist and
                // service arrives second performs it.
                if (pendingInit)
                {
                    boolean isSamePlaylist = playlist.matches(audioServicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                        playTrack(0);
                    pendingInit = false;
                }
            }
            setPlayModeUi();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is asked to save to CACHE_FILENAME. Disconnecting clears
     * the bound flag and the load task reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.requestSave(CACHE_FILENAME);
            shouldAutoPlay();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheLoadTask = null;
            shouldAutoPlay();
        }
    };

    private boolean blinkVisible;

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                int visibility;
                if (blinkVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                // blinkVisible flips on every tick, so the label alternates between shown and
                // hidden; callers that stop the timer set VISIBLE themselves, since it may stop in
                // the hidden phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the chain ends
     * on pause or stop. It also ends when seekBar is null after onStop, and updateSeekBar starts
     * it again.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 still goes to setProgress, where the seek bar clamps it to
                    // zero, while the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                    return;
                }
                isSeekBarDebugEnabled();
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;
}
