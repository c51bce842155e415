/*
 * Drives an audio playlist screen: the tracks appear in a RecyclerView with play, pause, previous,
 * next, shuffle, repeat and seek controls, while actual playback is delegated to a bound
 * AudioService and local caching to a bound AudioCacheService. The playlist is either built at
 * once from array resources or, when expandable, loaded, expanded and saved through the
 * Audio230365_PlaylistManager service, whose broadcasts PlaylistManagerReceiver applies to the
 * list and the service. onStart binds the services and registers the receivers, and onStop undoes
 * each of those steps, so they come in pairs. Setting a track as ringtone, notification or alarm
 * sound passes through write-settings and storage permission steps that carry the chosen item in
 * pendingRequestCode and pendingPosition across asynchronous callbacks. Shuffle and repeat modes
 * are stored in a named preferences file and pushed to both the activity's and the service's
 * playlist.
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
 * Audio player activity for Audio230365.
 */
public class Audio230365
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * CacheSyncTask asynchronously verifies the local stream caching state for a playlist.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * Walks the activity's playlist on a background thread and brings each item's cache record
         * in line with the files on disk and with the service's playback state. It reads playlist,
         * cacheService and audioService through the activity field, so that field must be assigned
         * before execute is called. The Boolean it returns tells onPostExecute whether any record
         * changed and the list must be redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Becomes true on any flag or status update below, even when the status written equals
            // the old one, so that onPostExecute refreshes the adapter.
            boolean changed = false;

            // Without both a playlist and a bound cache service nothing can be checked, and the
            // task returns false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once, so every item in this pass is judged against the
                // same values even if the user changes them while the walk runs.
                boolean shouldCacheOnPlay = CachePreferences.isCacheEnabled();
                boolean shouldCacheQueued = CachePreferences.isAutoDownloadEnabled();

                // With a bound audio service the pass also works out which item is playing; the
                // else branch, used without a service, only validates the cache flags.
                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, the empty item stands in for
                    // the current one, so item.matches below finds no now-playing item in this
                    // list.
                    AudioItem nowPlayingItem = isPlayingPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++)
                    {
                        // Checked once per item, so a cancel issued from onStop ends the walk
                        // before the next item rather than after the whole list.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(nowPlayingItem);

                            // Items with no cache record skip the cache checks but can still
                            // receive a status in the now-playing block further down.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Validate the stream cache.
                                if (cacheItem.flagged)
                                {
                                    // A flagged record keeps its flag only when caching on play is
                                    // enabled and a file exists at the path the cache service
                                    // reports; for example, with caching disabled the flag is
                                    // cleared even though the file is still on disk.
                                    boolean isCached = shouldCacheOnPlay && activity.hasCachedFile(uri);

                                    if (!isCached)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued records are downloaded only when auto-download is on and
                                // the item is cacheable and not a live stream; the arguments match
                                // the plain Download context command, whereas Download and Play
                                // passes true as the third one. Starting a download does not mark
                                // the pass as changed.
                                if (shouldCacheQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingPlaylist || !isCurrentItem))
                                {
                                    // A PLAYING or STREAMING status left on an item that is not
                                    // the one the service plays from this list is reset to
                                    // STOPPED; for example, after playback moves from the second
                                    // track to the third, the second track's stale PLAYING status
                                    // is cleared here.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status mirrors the live service: STREAMING or
                            // PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. A stopped service leaves the status untouched. Because
                            // changed is set on every pass while playing, each completed run
                            // during playback triggers a list refresh.
                            if (isPlayingPlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service no item can be the current one, so only the
                    // cache flag validation from the branch above is repeated.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Validate the stream cache.
                                if (cacheItem.flagged)
                                {
                                    boolean isCached = shouldCacheOnPlay && activity.hasCachedFile(uri);

                                    if (!isCached)
                                    {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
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

            // The result is boxed because the task uses the raw AsyncTask type; onPostExecute
            // unboxes it again with a cast.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after doInBackground; the adapter is notified only when the pass
         * reported a change, and both the RecyclerView and its adapter are checked first because
         * either may still be missing.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            if (!isCancelled())
            {
                boolean changed = ((Boolean)result).booleanValue();

                // Refresh the list when a cache state has changed.
                if (changed)
                {
                    if (activity.recyclerView != null)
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

        /**
         * Cancellation needs no cleanup here; onStop cancels the task and drops its reference
         * itself.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The activity whose playlist and services the task reads; the creator of the task sets
         * it, and it must not be null when doInBackground runs.
         */
        Audio230365 activity;
    }

    /**
     * Returns a short title describing a track.
     * @param item The item to describe.
     * @return The track description, or a default message.
     */
    private String describeTrack(AudioItem item)
    {
        // Stays empty for a null item or an item with neither title nor uri, in which case an
        // empty argument is formatted into R.string.listening_to.
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                }

                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                }

                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                }

                // Present metadata is joined with commas inside parentheses after the title, in
                // the order artist, album, year. For example, title "Song", artist "Band", no
                // album and year "2001" give "Song (Band, 2001)", while a title alone gives just
                // "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }
                else
                {
                    text = title;
                }

                // Items with a URL get their uri appended after a single space, so the shared text
                // also carries the track's address.
                if (item.hasUrl())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += item.uri;
                }
            }
            else
            {
                // An untitled item is described by its raw uri alone; any artist, album or year it
                // carries is not used.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // Every path ends here, so the result is always the listening_to template with the built
        // text as its argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns the name of the ringtone type.
     * @param type
     *     One of the ringtone types specified in the {@link RingtoneManager} class.
     * @return The ringtone type name.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        // Only the three RingtoneManager types used by this activity are mapped; any other value
        // throws IllegalArgumentException. setRingtone calls this only with the constants chosen
        // in setSoundWithPermission or onRequestPermissionsResult, so the shown callers never
        // reach the throw.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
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
     * Requests permissions, if necessary, to write to the SD card,
     * and finally calls setRingtone to actually set the ringtone.
     * @param requestCode
     *     The requestCode needed to display the permission request
     *     if necessary.
     * @param listIndex
     *     The ringtone to set.
     */
    private void setSoundWithPermission(int requestCode, int listIndex)
    {
        // The request is recorded before any check, because the rationale dialog,
        // onRequestPermissionsResult and onActivityResult finish the work later and need the same
        // request code and list position. A value of -1 in both fields means nothing is pending.
        pendingRequestCode = requestCode;
        pendingPosition = listIndex;

        // When storage write permission is already granted the sound is set at once in the else
        // branch; otherwise the user first sees either an explanation dialog or the system
        // permission request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            // Show an explanation to the user asynchronously; after the user
            // sees the explanation, request the permission again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Only the OK button goes on to request the permission, using the
                            // recorded code so onRequestPermissionsResult can pick the right sound
                            // type. The default label falls through to the negative case, so any
                            // other button abandons the request.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // use pendingRequestCode from above
                                    ActivityCompat.requestPermissions(
                                        Audio230365.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    // Clearing both fields stops a later onActivityResult from
                                    // resuming with a stale list position.
                                    pendingRequestCode = pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Dismissing the dialog with back or an outside touch abandons the
                            // request just like Cancel.
                            pendingRequestCode = pendingPosition = -1;
                        }
                    };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // Request the permission. The result will be checked
                // in the onRequestPermissionsResult callback.
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else
        {
            // Maps the request code to the matching RingtoneManager type; an unknown code sets
            // nothing but still clears the pending pair below.
            switch (requestCode)
            {
                case REQUEST_CODE_RINGTONE:
                {
                    setRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION:
                {
                    setRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM:
                {
                    setRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The work finished synchronously, so nothing is left pending.
            pendingRequestCode = pendingPosition = -1;
        }
    }

    /**
     * Starts the service that sets a track as a ringtone, notification or alarm sound.
     * @param listIndex The zero-based index of the item to set.
     * @param ringtoneType One of the ringtone types specified in the {@link RingtoneManager} class.
     */
    private void setRingtone(int listIndex, int ringtoneType)
    {
        // The checks run in a fixed order, each failure showing a toast and returning: external
        // storage mounted, a playlist present, a valid index with a non-null item, not a live
        // stream, and telephony for the ringtone type. Only when all of them pass is
        // SetRingtoneService started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;

                // An out-of-range index is treated the same as a missing item and ends in the
                // error_could_not_get_selected_item toast.
                if (playlist.isValidIndex(listIndex))
                {
                    item = playlist.getItem(listIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    // Live streams are refused for every sound type; the toast names the requested
                    // type through getRingtoneTypeName.
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only TYPE_RINGTONE needs phone hardware; notification and alarm sounds are
                    // still allowed on devices that hasTelephony reports as lacking it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type travel as intent extras.
                    // SetRingtoneReceiver, registered in onStart, listens for the RINGTONE_SET and
                    // ERROR actions that share this prefix.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Determines whether the app has permission to modify system settings.
     * @return true if the app has permission, false otherwise.
     */
    private boolean canWriteSettings()
    {
        // Starts true because Settings.System.canWrite exists only from API 23; on older versions
        // the check is skipped and writing is taken as allowed.
        boolean hasPermission = true;

        // NOTE: android.permission.WRITE_SETTINGS is treated
        // differently than runtime permissions in API 23+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasPermission = Settings.System.canWrite(this);
        }

        return hasPermission;
    }

    /**
     * Displays a confirmation dialog that asks the user for permission to write system settings.
     * @param requestCode The requestCode for the dialog.
     * @param listIndex The zero-based index of the item to set.
     */
    private void requestWriteSettings(int requestCode, int listIndex)
    {
        // The request is recorded so onActivityResult can resume setting the sound once the user
        // returns from the settings screen.
        pendingRequestCode = requestCode;
        pendingPosition = listIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen where the user can let this package modify
                            // system settings. onActivityResult then re-checks canWriteSettings
                            // rather than reading the result code.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.torlavo.kpopringtones.notificationskpopmobile"));

                            // The result is handled in onActivityResult,
                            // where the request code is checked.
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }
                        // Any button other than OK abandons the request, as in
                        // setSoundWithPermission.
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = pendingPosition = -1;
                            break;
                        }
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Back or an outside touch also abandons it, since neither reaches the click
                    // listener.
                    pendingRequestCode = pendingPosition = -1;
                }
            };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Determines whether the device supports telephony.
     * @return
     *     true if the device has phone features, false otherwise.
     */
    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // missing telephony. The result hides the ringtone context entry and blocks setRingtone
        // for TYPE_RINGTONE.
        boolean hasTelehony = true;

        TelephonyManager phoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (phoneManager != null)
        {
            if (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelehony = false;
            }
        }

        return hasTelehony;
    }

    /**
     * Shows an OK/Cancel dialog in which both buttons share one click listener, so that listener
     * must switch on its which argument; cancelListener covers dismissal by back or an outside
     * touch, which no button reports.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the RepeatMode in the PlaylistManager.
     * @param mode The new RepeatMode.
     * @param message
     *     Text describing the RepeatMode. If not null or empty, displays a toast message indicating the update.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // This will update the current playing list.
        if (audioService != null)
        {
            // The bound service's playing copy is updated first; it may be a different Playlist
            // object from the activity's own field, so both are set.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // This will update the UI for a playlist that hasn't started playing yet.
        updateRepeatIcon(mode);

        // Save the user's preference for future playlists.
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored under REPEAT_MODE by enum name; getRepeatMode reads it back with valueOf,
                // so renaming a RepeatMode constant would make an older saved value throw
                // IllegalArgumentException.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after, as in
                // onPrepareOptionsMenu, already sees the new value.
                editor.commit();
            }
        }

        // The options menu passes null for a silent change, while the toolbar button passes a text
        // that is shown through the shared toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Updates the UI to show the repeat mode.
     * @param repeatMode The repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicatorView != null)
        {
            int tintColor;

            // The drawable picks the icon and the filter applied after the switch sets the visible
            // tint: ONE_TRACK gets the repeat-one icon in the accent color, ALL_TRACKS the plain
            // repeat icon in the accent color, and OFF or any other value the plain icon in the
            // inactive color.
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                }
                default:
                case OFF:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                }
            }

            indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the ShuffleMode in the PlaylistManager.
     * @param mode The new ShuffleMode.
     * @param message
     *     Text describing the ShuffleMode. If not null or empty, displays a toast message indicating the update.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The activity's list is reshuffled each time SHUFFLE is chosen, even when it was already
        // on; choosing SEQUENTIAL only changes the mode field here.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // This will update the current playing list.
        Playlist plist;

        if (audioService != null)
        {
            plist = audioService.getPlaylist();
        }
        else
        {
            plist = null;
        }

        if (plist != null)
        {
            plist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list gets the new mode and, for SHUFFLE, is shuffled unless there
                // is an activity list and hasSameOrder returns true for it, so the two lists are
                // not reordered independently when their order already agrees.
                if (playlist == null || !plist.hasSameOrder(playlist))
                {
                    plist.shuffle();
                }
            }
        }

        // This will update the UI for a playlist that hasn't started playing yet.
        updateShuffleIcon(mode);

        // Save the user's preference for future playlists.
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // The shuffle mode is stored under the PLAYLIST_MODE key, which getShuffleMode
                // reads with valueOf, so the same naming rule as for REPEAT_MODE applies.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Updates the UI to show the shuffle mode.
     * @param shuffleMode The shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorView != null)
        {
            int tintColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    tintColor = accentColor;
                    break;
                }
                default:
                {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts playing a track.
     * @param playlistIndex The index of the track in the playlist.
     */
    private void playTrack(int playlistIndex)
    {
        // The chosen index is recorded on the activity's list before that list is handed to the
        // service together with the same index in the TRACK_INDEX extra.
        if (playlist != null)
        {
            playlist.setCurrentIndex(playlistIndex);
        }

        // recyclerView is used without a check, so this must not run before onCreate sets it; the
        // track is looked up through the adapter that setupList fills.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(playlistIndex) : null;

        // Without a bound service only the index changes; nothing starts playing and no binding is
        // attempted.
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // startIndex is reset and auto-play turned off before the play request, as in the
                // other places that hand a playlist to the service; the track itself comes from
                // the TRACK_INDEX extra.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", playlistIndex);

                startService(intent);

                // Clear the cached track title view so that it is looked up again.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same play intent and
                // onServiceConnected refreshes the controls; serviceBinding is set first so
                // onStart does not bind a second time. When already bound, the controls are
                // refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Displays a message toast.
     * @param message The message to display.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused so that rapid changes, such as tapping shuffle repeatedly,
            // replace the visible text instead of queuing one toast per tap.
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
     * Returns the application SharedPreferences reference.
     * @return The application SharedPreferences.
     */
    private SharedPreferences getAppPrefs()
    {
        // Shuffle and repeat modes live in this named file, whereas the list position and playback
        // state go to the activity's own getPreferences file; the two stores are separate.
        return getSharedPreferences("com.torlavo.kpopringtones.notificationskpopmobile.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the user's saved RepeatMode preference, or else
     * the mode of the playlist or the audio service.
     * @return The RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // First check for a saved user preference.
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            // The stored name defaults to OFF when the key is absent, as on first launch. valueOf
            // never returns null, so the fallback below runs only when getAppPrefs yields no
            // preferences object.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // If we couldn't get state from the saved preference,
        // query the playlist and audio service, if not null.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns the user's saved ShuffleMode preference, or else
     * the mode of the playlist or the audio service.
     * @return The ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // First check for a saved user preference.
        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            // Defaults to SEQUENTIAL when nothing is stored; as with the repeat mode, the playlist
            // and service are consulted only when no preferences object is available.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If we couldn't get state from the saved preference,
        // query the playlist, if not null, and audio service.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Starts an animation to show the app is refreshing or downloading a playlist.
     */
    private void startRefreshAnimation()
    {
        // Before the menu exists there is no item to expand, so the request is remembered and
        // onCreateOptionsMenu starts the animation once the refresh item has been found.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops an animation to show the app is refreshing or downloading a playlist.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The remembered request is dropped as well, so a menu created later does not start an
        // animation for work that has already finished.
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the player UI.
     */
    private void refreshPlayerUi()
    {
        // Looked up again on every refresh because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The seek bar is usable only while the service plays this playlist; otherwise it is
            // disabled in the else branch below.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                // Duration and position are read only from a prepared player; before that the bar
                // just returns to 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service only when no title view is cached;
                    // playTrack and onStop clear that cache, so the title is reloaded after a new
                    // track or a restart.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    // A position of -1 means the service has none, and the bar and label show
                    // zero; the duration gets the same -1 treatment for the total label.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1? TimeFormatter.format(duration) : "0:00");

                    // Starts the progressUpdater loop, which reposts itself every
                    // PROGRESS_INTERVAL, 1000 ms, for as long as the service reports playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh. Dragging seeks the service
                // only while it plays this playlist, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar inSeekBar, int progress, boolean fromUser)
                        {
                            // fromUser excludes the setProgress calls made by progressUpdater and
                            // the broadcast receiver, so those updates never seek the player.
                            if (fromUser && audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar inSeekBar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar inSeekBar)
                        {
                        }
                    });

                // Update the play/pause buttons.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Disable the seekbar, because no
                // music is playing for the current playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the text for the total time view.
     * @param timeString The text to display.
     */
    private void setTotalTime(String timeString)
    {
        // The view is looked up on first use and kept for later calls.
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * Sets the text for the current time view.
     * @param timeString The text to display.
     */
    private void setCurrentTime(String timeString)
    {
        // Cached the same way, since progressUpdater calls this about once a second during
        // playback.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Sets the text for the current track title view.
     * @param title The text to display.
     */
    private void setTrackTitle(String title)
    {
        // statusText is kept even when the view is missing, because onSaveInstanceState saves it
        // and AudioServiceReceiver compares it with the no_track text.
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
     * Asks the playlist manager to load the saved playlist.
     * @param maxAgeMillis The maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager service to load the list saved in Audio230365_playlist.json,
        // the same file savePlaylist and expandPlaylist name. PlaylistManagerReceiver handles
        // PLAYLIST_LOADED by installing the list and PLAYLIST_NOT_LOADED by expanding it from
        // resources instead.
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.action.LOAD",
            null, this, Audio230365_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230365_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the current playlist to storage.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.action.SAVE",
            null, this, Audio230365_PlaylistManager.class);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230365_playlist.json");
        // The list itself is handed over through the static setCurrentPlaylist rather than the
        // intent, so it must be set before startService is called.
        Audio230365_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the playlist to include all items in the array resources, and saves it.
     */
    private void expandPlaylist()
    {
        // Builds an empty playlist carrying the same id as the resource-built list in onCreate,
        // with the saved shuffle and repeat modes, and hands it to the manager statically; the
        // manager receives the four array resource ids as extras, and SAVE_AFTER_EXPANDING asks
        // for the result to be saved afterwards.
        Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio230365_PlaylistManager.class);

        // Create a new playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio230365/playlist_712534_617121_230365";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio230365_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio230365_track_files);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio230365_track_titles);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio230365_track_descriptions);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio230365_track_types);
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.FILENAME",
            "Audio230365_playlist.json");
        intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        // The animation started next is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR
        // broadcast carrying ERROR_EXPANDING.
        startService(intent);

        // Show the progress indicator until
        // the playlist has finished expanding.
        startRefreshAnimation();
    }

    /**
     * Loads the playlist from resources and adds it to the RecyclerView.
     */
    private void setupList()
    {
        // Does nothing until onCreate has created the RecyclerView.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls, after a load or expansion, only swap the playlist in the existing
        // adapter.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio230365));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position, if necessary.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // The position comes from the activity preferences that savePlaybackState writes on
            // pause and before a refresh; it defaults to the first row.
            int listIndex = prefs.getInt("listIndex", DEFAULT_INDEX);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Automatically start playing the first track, once.
        if (initialLoad && playlist != null && audioService != null)
        {
            boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());

            // Playback starts only if the service is stopped, or paused on a different playlist; a
            // pause on this same list is left for the user to resume. onServiceConnected runs the
            // same check, and whichever of the two runs first with a connected service clears
            // initialLoad.
            if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist))
            {
                playTrack(0);
            }

            initialLoad = false;
        }
    }

    /**
     * Saves the list position and the current playback state to the activity preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION comes back when no row is completely visible, for example with an empty
            // list, and is stored as the first row instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = DEFAULT_INDEX;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The playback state name and current index are stored beside the scroll
                        // position; within this class setupList reads back only listIndex.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns an indication of whether the current playlist is playing.
     * @return true if the current playlist is playing, false otherwise.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Uses matches rather than object identity, so the service's own copy of the same playlist
        // still counts.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Updates the play and pause buttons based on the play state.
     * @param isPlaying Whether the play button should be replaced by the pause button.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button replaces play only when something plays from this playlist; for
        // example, while the service plays another list, this screen keeps showing play even
        // though isPlaying is true.
        boolean useStreamList = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (useStreamList)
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
            if (useStreamList)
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
     * Determines whether a URL differs from the last queried URL.
     * @param url The URL to check.
     * @return true if the URL is not null and differs from the last URL, false otherwise.
     */
    private boolean hasNewHtml(String url)
    {
        // Compares against lastHtml, which onCreate restores from the LastBad7Html key. In
        // onPrepareDialog a live item whose uri equals it skips the stream metadata request and
        // shows the info dialog with empty metadata.
        return (url != null && !url.equals(lastHtml));
    }

    /**
     * Determines whether a cached copy of a track exists in local storage.
     * @param uri The track URI.
     * @return true if the cached file exists, false otherwise.
     */
    private boolean hasCachedFile(String uri)
    {
        // Each condition short-circuits, so the cache service is asked for a path only for a
        // non-empty uri while the service is bound.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Fills the track info fields from stream metadata.
     * @param item The audio item.
     * @param info The stream metadata, or the empty metadata.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcastText;

        // The empty metadata is recognised by reference to TrackInfo2.empty(), so only that shared
        // instance, or null, takes the else branch.
        if (info != null && info != TrackInfo2.empty())
        {
            String separator = System.getProperty("line.separator");

            // With a song title the stream name and song are separated by a blank line, using the
            // platform line separator twice; for example "Radio" and "Tune" give "Radio", an empty
            // line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + separator + separator + info.getSongTitle() : item.title;

            // The status reads online for any non-zero value; current and unique listeners share
            // one line, followed by peak listeners, maximum listeners and bitrate on their own
            // lines.
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
        // any dialog built through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Displays the track info dialog for an item.
     * @param item The audio item.
     * @param info The stream metadata, or the empty metadata.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Cleared at once, before the posted work runs, so a state save in between no longer
        // records a retrieval in progress.
        metadataTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Posted to handler, which was created with the activity on its main thread, so this
            // method can be called from a task callback and the dialog work still runs on the UI
            // thread.
            handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // The progress dialog is removed rather than dismissed, so the next
                        // retrieval builds a fresh one; the scroll offset is reset so new info
                        // opens at the top, and showingTrackInfo lets onPrepareDialog fill the
                        // views.
                        removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        setTrackInfo(item, info);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        hasNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Passes the activity playlist to the audio service, keeping the
     * current track when the service already plays the same playlist.
     * @param newPlaylist The playlist to pass to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is synchronised without a bound service and a list to give it.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // With no list in the service the index matching is skipped and the new list is simply
            // handed over below.
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // When the service holds a different playlist it keeps it, and this method
                    // returns without handing over the new list.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is reused only if it still points at the item the
                    // service reports as current; otherwise that item is searched in the new list,
                    // first as an item and then by uri. For example, if the service's index 2 no
                    // longer holds its current track and that track sits at index 5 of the new
                    // list, index 5 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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

                    // -1 or an index outside the new list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state so the list indicators show
                // what is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset each time a list is handed to the service, as elsewhere in this
            // activity.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns the activity title used for analytics.
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Audio230365_activity_title);
    }

    /**
     * The activity category. (Audio/Video)
     * @return The activity category.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Determines whether the parent activity can be reached.
     * @return true if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Determines whether this activity is a detail activity.
     * @return false.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Determines whether the toolbar is enabled.
     * @return true.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returns the class names of the parent activities.
     * @return The array of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the activity is launching.
     * @param savedInstanceState
     *     If not null, contains data previously passed to onSaveInstanceState.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio230365_activity_title);

        // The music controls are inflated in place of the stub; NO_ID leaves the inflated root
        // with whatever id the music_controls layout gives it instead of assigning a new one.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control below routes to onClick, which tells them apart by view id; each is
        // optional and skipped when the layout lacks it.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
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

        // The RecyclerView is required: it is used without a null check here and in playTrack and
        // the receivers. layoutManager is kept for saving and restoring the scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unknown theme; AppColors supplies the default, which is later used for the
        // app label when sharing.
        if (themeId == -1)
        {
            themeId = AppColors.getDefaultColor(this);
        }

        boolean showDialog;

        // Restore the saved state.
        if (savedInstanceState != null)
        {
            // showDialog ends up true when a track info dialog was open or a retrieval was in
            // flight; a restored pendingItem counts as the latter.
            showDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showDialog;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                showDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is shown before the service connects, so the controls do not
            // start out blank after a rotation.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags restore the refresh menu and progress state; on a fresh launch
            // they keep their defaults.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showDialog = false;
        }

        // Only a fresh launch may auto-play the first track; a recreation, such as after a
        // rotation, never does.
        initialLoad = (savedInstanceState == null);

        // If the static PlaylistManager is not currently
        // loading a playlist, try to load or expand it.
        if (!Audio230365_PlaylistManager.isLoading(this))
        {
            // A list is expandable when the track type and file arrays say so; only then does it
            // go through the manager's load, expand and save cycle and get a refresh menu entry.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio230365_track_types, R.array.Audio230365_track_files);

            // If the playlist is expandable, load the saved playlist.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh launch accepts a saved list up to PLAYLIST_EXPANDABLE_EXPIRATION_TIME
                // old, 86400000 ms or 24 hours; when a track info dialog is being restored, 0 is
                // passed instead.
                loadPlaylist(showingTrackInfo || showDialog? 0: PLAYLIST_EXPANDABLE_EXPIRATION_TIME);
            }
            else
            {
                // Build and display the playlist from the array resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist uses. The resource-built list is ready at once, but
                // audioService is still null during onCreate, so the auto-play check in setupList
                // is left to onServiceConnected.
                expander.id = "Audio230365/playlist_712534_617121_230365";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                    R.array.Audio230365_track_files, R.array.Audio230365_track_titles,
                    R.array.Audio230365_track_descriptions, R.array.Audio230365_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                // Refresh the list.
                setupList();
            }
        }
        // A playlist load is already in progress,
        // so don't try to load or expand the playlist here.
        else
        {
            // Only a fresh launch recomputes these; a recreation keeps the values restored from
            // the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio230365_track_types, R.array.Audio230365_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Display a progress indicator if the playlist is expanding.
            if (Audio230365_PlaylistManager.isExpanding(this))
            {
                // The animation is shown only while the running job is an expansion; a plain load
                // shows none.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager mgr = ((WindowManager)getSystemService(Context.WINDOW_SERVICE));
        Display display = mgr.getDefaultDisplay();

        if (display != null)
        {
            // rotation is recorded in onCreate only and stays -1 if no display is available.
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a primary color.
        applyThemeColors(-1);
    }

    /**
     * Initializes the accent color and inactive color based on the current theme.
     * @param primaryColor The primary color specified by the theme, or -1.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            // With a toolbar theme, its text color becomes the accent; without one, accentColor
            // keeps its previous value, which on the first call is the field default.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                accentColor = primaryColor;
            }
        }
        else
        {
            accentColor = primaryColor;
        }

        // The inactive color defaults to the accent color, unless the toolbar theme provides one.
        inactiveColor = accentColor;

        // The inactive shade is derived from the accent by the toolbar theme when there is one;
        // otherwise the inactive color stays equal to the accent.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);

        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);

        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color here; updateShuffleIcon and
        // updateRepeatIcon later apply the accent when a mode is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Sets the content view of this activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives palette colors for the toolbar. A vibrant color other than UNKNOWN_COLOR becomes
     * the background of the music controls so they match the app bar, and primary is passed on to
     * applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int primary)
    {
        if (vibrant != UNKNOWN_COLOR)
        {
            toolbarColor = vibrant;

            // Change the music controls layout color to
            // match the app bar.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primary);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the event fired when an audio track is selected.
     * @param position The zero-based index of the item.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Populates the context menu for the specified index.
     * @param menu The context menu to populate.
     * @param position The zero-based index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry stores the row position as its item id and the action as its group id;
        // onContextItemSelected decodes them the same way.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            // Without an item there is no track info entry and a generic header, but the sound and
            // share entries are still offered.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, matching the check in setRingtone; the download,
            // playback and delete groups handled in onContextItemSelected are not added here.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /** Executes the context menu command selected by the user. */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the list position and the group carries the action, as
        // onCreateContextMenu adds them. -1 is not one of this activity's items.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId)
        {
            case MENU_GROUP_TRACK_INFO:
            {
                // This only records the item and shows the progress dialog; the retrieval itself
                // starts in onPrepareDialog for DIALOG_RETRIEVING_TRACK_INFO, which reads
                // pendingItem.
                if (playlist != null)
                {
                    AudioItem queryItem = playlist.getItem(index);

                    if (queryItem != null)
                    {
                        queryItem.type.isLive();

                        pendingItem = queryItem;
                        showDialog(DIALOG_RETRIEVING_TRACK_INFO);
                    }
                }

                break;
            }
            case MENU_GROUP_RINGTONE:
            {
                // The allowed flag is checked again here. Write-settings access comes first and
                // storage permission second: without write access the user goes to the settings
                // screen, onActivityResult calls setSoundWithPermission, and a storage prompt may
                // then end in onRequestPermissionsResult calling setRingtone.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_CODE_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_CODE_RINGTONE, index);
                    }
                }

                break;
            }
            case MENU_GROUP_NOTIFICATION:
            {
                // Same two-step permission flow as the ringtone entry, for the notification sound
                // type.
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_CODE_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_CODE_NOTIFICATION, index);
                    }
                }

                break;
            }
            case MENU_GROUP_ALARM:
            {
                // Same two-step permission flow, for the alarm sound type.
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_CODE_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_CODE_ALARM, index);
                    }
                }

                break;
            }
            case MENU_GROUP_SHARE:
            {
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(index);

                        if (shareItem != null)
                        {
                            // Builds the same description the options menu share uses for the
                            // activity's current track.
                            String extra = describeTrack(shareItem);

                            // Without a track description, share the app name instead.
                            if (extra.length() == 0)
                            {
                                extra = getString(R.string.listening_to, AppColors.getLabel(this, themeId));
                            }

                            // Create the Intent to share the MIME content of the message.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, extra);
                        }
                        else
                        {
                            Toast menuToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            menuToast.show();
                        }
                    }
                    else
                    {
                        Toast menuToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        menuToast.show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }
            // Only cacheable, non-live items are downloaded. With a bound cache service the
            // download is requested directly with true as the third argument; otherwise
            // AudioCacheService is started with a DOWNLOAD intent carrying AUTOPLAY true.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);

                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(downloadItem.uri, false, true);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);

                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive())
                    {
                        // Same two routes as Download and Play, with auto-play false in both.
                        if (cacheService != null)
                        {
                            cacheService.download(downloadItem.uri, false, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_STOP_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it this command does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);

                    if (downloadItem != null)
                    {
                        cacheService.cancelDownload(downloadItem.uri);
                    }
                }

                break;
            }
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_RESUME:
            {
                // Play and resume both go through playTrack, which hands the whole list to the
                // service with this index.
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_PAUSE:
            {
                // Pausing applies only when the service plays this same playlist and the item is
                // playable; the pause action itself goes to whatever the service is playing.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            }
            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                break;
            }
            case MENU_GROUP_RESET_PLAYBACK:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    // When the service plays this list the playback also seeks to 0; the cached
                    // item version is reset to 0 whenever the cache service is bound. The list is
                    // redrawn only if one of these happened.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemVersion(playlist.getUri(index), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemVersion(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_DELETE_FILE:
            {
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(index);

                    if (deleteItem != null)
                    {
                        // With the cache service bound the cached file is deleted directly;
                        // otherwise AudioCacheService is started with a DELETE intent for the
                        // item's uri.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports true, even when its checks let nothing happen.
        return true;
    }

    /**
     * Called when a button is clicked.
     * @param v The view to handle.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // The activity's list is handed to the service and playback starts from its
                // current index, or 0 without a list; PLAYER_TYPE 0 matches the intent onStart
                // binds with. Without a bound service the tap does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int startIndex = playlist != null? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If the service plays this list it is told to go back; otherwise only the
                // activity's current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as for previous, with advance given MANUAL as its reason.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one
                // of the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing the new mode in a toast.
                switch (mode)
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
     *  Saves the state of the activity in a Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Preserve the fact that an item is being retrieved, in case the
        // activity is restored while the task is still running.
        if (pendingItem != null)
        {
            // A retrieval in progress is saved as the item itself; onCreate restores it and treats
            // the screen as showing a dialog, which makes the playlist load pass a maximum age of
            // 0.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Preserve the last queried URL.
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog shows and its view exists; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();

                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save the track info values.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        // The texts are saved whether or not the dialog is open, so a restored dialog can show
        // them again without a new retrieval.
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
     * Creates an activity dialog.
     * @param id The dialog identifier, one of the DIALOG_ constants.
     * @return The dialog object of a subclass of Dialog, or null if the id is invalid.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog retDialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is inflated anew each time the dialog is created and kept in
                // trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its
                // scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                retDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not bring the dialog back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_RETRIEVING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running metadata task and
                        // forgets the item; with no task running only the platform's own dismissal
                        // happens.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_RETRIEVING_TRACK_INFO);
                        }
                    }
                });

                retDialog = dialog;
                break;
            }
            default:
            {
                retDialog = super.onCreateDialog(id);
                break;
            }
        }

        return retDialog;
    }

    /**
     *  Prepares a dialog before it is shown.
     *
     *  @param id The dialog identifier.
     *  @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The views are filled only while the dialog is meant to show and its view exists.
                // Each optional field shows its heading, divider and text together when non-empty
                // and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleView.setText(trackInfoTitle);
                        }
                        else
                        {
                            // A missing title still shows a row, with the track_has_no_title text.
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved offset is applied through post so it runs after the dialog
                            // is laid out and the ScrollView knows its content height; this
                            // happens only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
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
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case DIALOG_RETRIEVING_TRACK_INFO:
            {
                AudioItem queryItem = pendingItem;

                if (queryItem != null)
                {
                    // Live streams query stream metadata unless the uri equals lastHtml; other
                    // items read file tags through AssetInfoTask for assets and FileInfoTask for
                    // other uris. Each task reports to a callback object built with this activity
                    // and the item.
                    if (queryItem.type.isLive())
                    {
                        if (hasNewHtml(queryItem.uri))
                        {
                            pendingItem = queryItem;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio230365TrackCallback(this, queryItem));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{queryItem.uri});
                        }
                        else
                        {
                            showTrackInfo(queryItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = queryItem;
                        Audio230365TrackInfoListener callback = new Audio230365TrackInfoListener(this, queryItem);

                        if (queryItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;

                            try
                            {
                                String filePath = queryItem.uri;
                                String path = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder prefixes the asset name; for example
                                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if (path != null && !"".equals(path))
                                {
                                    filePath = path + "/" + filePath;
                                }

                                // openFd throws an IOException when the asset is missing or cannot
                                // be opened as a file descriptor, as with an asset stored
                                // compressed.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException ex)
                            {
                                // On failure, the task and pending item are cleared and the dialog
                                // is still shown through Audio230365ShowTrackInfoRunnable.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio230365ShowTrackInfoRunnable(this, queryItem));
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{queryItem.uri});
                        }
                    }
                }
                else
                {
                    // A retrieving dialog with no pending item, for example after a restore, is
                    // handed to Audio230365TrackInfoErrorRunnable.
                    if (handler != null)
                    {
                        handler.post(new Audio230365TrackInfoErrorRunnable(this));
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
     * Initializes the options menu.
     *
     * @param menu The options menu.
     * @return true if successful.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction is false as declared, so the share item is normally removed; when set,
        // share becomes an always-visible action with its own icon.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; keeping a reference lets
        // startRefreshAnimation and stopRefreshAnimation reach it, and a request made before the
        // menu existed is carried out now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Prepare the options menu based on the current state.
     *
     * @param menu The options menu.
     * @return true if successful.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update the shuffle mode submenu.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();

            if (submenu != null)
            {
                int itemId = R.id.shuffle_mode_off;

                // Any shuffle value other than SEQUENTIAL checks the on entry.
                switch (getShuffleMode())
                {
                    case SEQUENTIAL:
                    {
                        itemId = R.id.shuffle_mode_off;
                        break;
                    }
                    default:
                    case SHUFFLE:
                    {
                        itemId = R.id.shuffle_mode_on;
                        break;
                    }
                }

                MenuItem subMenuItem = submenu.findItem(itemId);

                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode submenu.
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();

            if (submenu != null)
            {
                int itemId = R.id.repeat_mode_off;

                // Any repeat value other than ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem subMenuItem = submenu.findItem(itemId);

                if (subMenuItem != null)
                {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle user-initiated menu option selection.
     *
     * @param item The item that the user selected.
     * @return true if the command was handled successfully; false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.share:
            {
                String shareText = "";

                // With a prepared service, its now-playing text is shared unless it is the
                // no_track placeholder, and the current item's URL is appended after a space.
                // Otherwise the activity's current track is described, provided the list has a
                // current index.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem item2 = playlist.getCurrentItem();
                    shareText = describeTrack(item2);
                }

                // Without a track description, share the app name instead.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppColors.getLabel(this, themeId));
                }

                // Create the Intent to share the MIME content of the message.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;
            }
            case R.id.goto_current_track:
            {
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // handled stays false, so after the mode is applied the item still goes on to
                // super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat entries need a playlist; without one the item is passed to the superclass
                // unchanged.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            // Saving first means the scroll position written now is the one setupList restores
            // when the expanded list arrives.
            case R.id.refresh:
            {
                // Save the playback state before the playlist is refreshed.
                savePlaybackState();

                // Expand the playlist again.
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Reloads or expands the playlist when the activity is restarted.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed on restart, based on the status the manager last
        // recorded: after an expansion it expands again, after a save it reloads with the usual
        // maximum age, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio230365_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_EXPANDABLE_EXPIRATION_TIME);
            }
        }
    }

    /**
     * Binds to the audio service, registers the broadcast
     * receivers, and refreshes the player UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a player type changed elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service to get the status.
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is set before binding so a second onStart or a playTrack call does
            // not bind again while the first connection is pending; onStop resets both flags after
            // unbinding.
            serviceBinding = true;

            Intent intent = new Intent("com.torlavo.kpopringtones.notificationskpopmobile.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheConnection sets cacheBound once the cache service has connected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so every start registers exactly one of each.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The service may not be connected yet, in which case the seek bar stays disabled until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * A broadcast receiver class that handles AudioService broadcasts.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist, so playback of
            // another list does not touch this screen's controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.STATE");
                intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown string.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // While the track loads, the new title is shown, the pause button appears,
                    // blinking stops and the position returns to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);

                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlayerUi reads duration and position and restarts the progress
                        // loop for the new playback.
                        refreshPlayerUi();

                        updatePlayButtons(true);

                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }
                    case Paused:
                    {
                        // The current time keeps blinking until playback resumes or stops.
                        updatePlayButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);

                        if (blinker != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A real title is cleared on stop while the no_track placeholder stays;
                        // for example "Song A" becomes empty.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // The list is redrawn after every state change so each row's play indicator
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    // Refresh the audio item indicators.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions reach the seek bar only while it is cached; onStop clears it.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. While the service is stopped, a
                // non-empty text replaces a real title with an empty one, so a stopped player
                // shows no leftover title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.extra.ERROR_MESSAGE");

                // Error messages from the service are shown in the title area.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * A broadcast receiver class that handles AudioCacheService broadcasts.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * A broadcast receiver class that handles PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old list, before playlist is replaced: true when a bound
                // service has no list or one matching the old list, false when no service is bound
                // or it plays another list.
                boolean serviceHasPlaylist = !(audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)));
                // The saved user modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio230365_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back at once, now carrying the current modes.
                    savePlaylist();

                    // A service that held no list or the old version of this one receives the
                    // loaded list.
                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // If this list is paused in the service, the time label resumes blinking.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so expand it from the resources.
                expandPlaylist();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean serviceHasPlaylist = !(audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio230365_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation from expandPlaylist stops even when no list was available.
                stopRefreshAnimation();
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.Audio230365.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.torlavo.kpopringtones.notificationskpopmobile.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // PlaylistStatus.valueOf throws if the extra is not one of its constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only a failed expansion needs UI work, stopping the animation; saving and
                    // loading errors change nothing here.
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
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

    /**
     * A broadcast receiver class that handles set ringtone broadcasts.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.torlavo.kpopringtones.notificationskpopmobile.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Saves the list position and playback state when the activity is paused.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause so setupList can restore it later.
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * The activity is no longer visible. Saves the playlist if it is
     * expandable, and disconnects the audio service and receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved when the screen leaves view, unless the manager is already
        // saving.
        if (playlistExpandable)
        {
            if (!Audio230365_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // A running sync stops at its next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbinding happens only when bound; both flags are reset so the next onStart binds
            // afresh.
            unbindService(playlistConnection);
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
            // Each registration from onStart is undone here, and the fields are cleared so the
            // next onStart registers new receivers.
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

        // Clearing seekBar stops progressUpdater from rescheduling itself; clearing the title view
        // makes the next refresh reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Blinking, any running metadata task and the service reference are all dropped when the
        // activity goes away.
        blinker.stop();

        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Continues setting a sound after the user returns from the
     * system settings screen that grants permission to write settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here; access is re-checked with
        // canWriteSettings rather than by result code, and a recorded request continues into
        // setSoundWithPermission, which then deals with storage permission.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                // Without access the recorded request is dropped.
                pendingRequestCode = pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code picks the sound type and pendingPosition the track; grantResults is
        // checked for length because it may be empty when the request is interrupted.
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared for every request code, whether or not the permission was
        // granted.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is loaded again into the same layout as in onCreate.
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is recreated for a configuration change; onPause clears it again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Whether a configuration instance is being retained.
     */
    private boolean retainingConfig;

    /**
     * The broadcast receiver for audio service changes.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * A broadcast receiver for Set Ringtone status changes.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A broadcast receiver for Playlist changes.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last queried stream URL.
     */
    volatile String lastHtml;

    /**
     * A View for displaying information for a file or stream.
     */
    private View trackInfoView;

    /**
     * The text displayed in the Audio Track Info View for Title.
     */
    String trackInfoTitle;

    /**
     * The text displayed in the Audio Track Info View for Album.
     */
    String trackInfoAlbum;

    /**
     * The text displayed in the Audio Track Info View for Artist.
     */
    String trackInfoArtist;

    /**
     * The text displayed in the Audio Track Info View for Year.
     */
    String trackInfoYear;

    /**
     * The text displayed in the Audio Track Info View for Shoutcast.
     */
    String trackInfoShoutcast;

    /**
     * The text displayed in the Audio Track Info View for Description.
     */
    String trackInfoDescription;

    /**
     * The position of the scroll view when showing Audio Track Info.
     */
    int trackInfoScrollY;

    /**
     * The item whose track info is being retrieved.
     */
    AudioItem pendingItem;

    /**
     * An AsyncTask that retrieves track information.
     */
    TrackInfoTask metadataTask;

    /**
     * Whether the track info dialog is visible.
     */
    boolean showingTrackInfo;

    /**
     * Whether the playlist can be expanded and saved by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * Whether this is the first load of the activity.
     */
    private boolean initialLoad;

    /**
     * The recycler view represented by this activity.
     */
    protected RecyclerView recyclerView;

    /**
     * The linear layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * The toolbar color that has been applied to the play controls area.
     */
    private int toolbarColor;

    /**
     * The color of the active player buttons.
     */
    private int accentColor = -536870913;

    /**
     * The color of the inactive player buttons.
     */
    private int inactiveColor = -536870913;

    /**
     * Whether to start the progress indicator when the refresh menu item is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu item is shown.
     */
    private boolean needRefreshAction;

    /**
     * Whether the app supports creating ringtones.
     */
    private boolean ringtoneAllowed = true;

    /**
     * Whether the app supports creating notification sounds.
     */
    private boolean notificationAllowed = true;

    /**
     * Whether the app supports creating alarm sounds.
     */
    private boolean alarmAllowed = true;

    /**
     * Whether the app supports sharing.
     */
    private boolean shareAllowed = false;

    /**
     * Whether to display a quick share option in the menu.
     */
    private boolean showShareAction = false;

    /**
     * The playlist displayed by this activity.
     */
    private Playlist playlist;

    /** The load task for the audio cache. */
    private LoadTask cacheLoadTask;

    /** A task that ensures a playlist's local file cache states are correct. */
    private CacheSyncTask cacheSyncTask;

    /** The audio cache service if there currently is a connection. */
    private AudioCacheService cacheService;

    /** True if the cache service is bound. */
    private boolean cacheBound;

    /** The seekbar. */
    private SeekBar seekBar;

    /** A TextView that indicates the current playback time. */
    private TextView timeCurrentView;

    /** A TextView that indicates the total playback time for the current track or stream. */
    private TextView timeTotalView;

    /** Text displayed as the current track title. */
    private String statusText;

    /** The TextView that displays the current track title. */
    private TextView trackTitleView;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /**
     * The display rotation, computed in onCreate.
     */
    private int rotation = -1;

    /** The current player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** A message toast. */
    private Toast toast = null;

    /**
     * The request code for onRequestPermissionsResult.
     * Operations can be performed on the pending position
     * only after the requested permissions are granted.
     */
    private int pendingRequestCode = -1;

    /**
     * The pending item position, or -1.
     * Operations can be performed on the pending position
     * only after the requested permissions are granted.
     */
    private int pendingPosition = -1;

    /** True if the audioService is bound to the activity. */
    private boolean serviceBound = false;

    /** True if binding is in progress. */
    private boolean serviceBinding = false;

    /**
     * The reference to the audio service, if it was started and bound successfully.
     */
    private AudioService audioService;

    /**
     * The app theme identifier, or -1 if not yet known.
     */
    int themeId = -1;

    /**
     * Receives the audio service once the connection is established
     * and synchronizes the activity playlist with it.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        // The binder is cast to ServiceBinder and the AudioService it references is kept; the
        // controls are refreshed at once, and a paused player makes the time label blink.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            // Update the UI for the player.
            refreshPlayerUi();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service list for this playlist replaces the activity's own object,
                // so both share one list and its state; an empty or missing service list receives
                // the activity's list instead. A non-empty list for another playlist is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's copy of the same playlist.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist, so pass it this one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // This auto-plays track 0 once after the first connection of a fresh launch, if the
                // service is idle or paused on a different playlist. setupList clears the same
                // flag, so playback is not started twice.
                if (initialLoad)
                {
                    boolean serviceHasPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist))
                    {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // The icons are redrawn from the saved modes once the connection is set up.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the audio cache service once the connection is established.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The cache service is told which file holds this activity's cache records when it
            // saves.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            cacheBound = true;

            cacheService.requestSave("Audio230365_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            // The load task reference is dropped along with the connection.
            cacheLoadTask = null;
        }
    };

    /**
     * Blinks the current time view while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
        {
            // Each tick flips the current time label between visible and invisible, so it blinks
            // at the timer's rate; blinkOn changes only while the view exists.
            @Override
            public final void run()
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

    /** The blink state of the blinker job. */
    private boolean blinkOn = false;

    /**
     * Handler used to post work to the UI thread.
     */
    private final Handler handler = new Handler();

    /** Runnable which updates the progress indicator. */
    private Runnable progressUpdater = new Runnable()
        {
            // Runs on the UI thread through seekBar.postDelayed, updating the bar and label from
            // the service, and reposts itself only while playing, so a pause, a stop or a cleared
            // seekBar ends the loop until refreshPlayerUi starts it again.
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int pos = audioService.getPosition();

                        if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.format(pos));
                        }
                        else
                        {
                            seekBar.setProgress(pos);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, PROGRESS_INTERVAL);
                        }
                    }
                }
            }
        };

    /**
     * The dialog id for displaying file or stream information.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /** The dialog id for retrieving file or stream information. */
    private static final int DIALOG_RETRIEVING_TRACK_INFO = 3;

    /** The interval between seekbar progress updates, in milliseconds. */
    private static final long PROGRESS_INTERVAL = 1000L;

    /** The constant for an unknown color.*/
    private static final int UNKNOWN_COLOR = -1;

    /** The maximum age of a saved playlist, in milliseconds. */
    private static final long PLAYLIST_EXPANDABLE_EXPIRATION_TIME = 86400000L;

    /** The default list index. */
    private static final int DEFAULT_INDEX = 0;

    /** The request code for the write settings screen. */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /** Permission request codes for setting sounds. */
    private static final int REQUEST_CODE_RINGTONE = 1;
    /**
     * Request codes 1 to 3 reuse the values of the first three menu groups; they are separate
     * numbering spaces, one for permission results and one for context menu groups.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;

    /** Context menu groups. */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups from 11 upward cover download, cache and playback commands that onContextItemSelected
     * dispatches by group id.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PLAYBACK = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Checks whether the parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Returns the analytics event name.
     *
     * @return The event name.
     */
    private static String eventName()
    {
        // Gives "audio_event" by lower-casing the same category word getActivityTypeForAnalytics
        // returns.
        return "Audio".toLowerCase() + "_event";
    }
}
